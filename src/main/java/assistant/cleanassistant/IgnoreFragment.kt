/*
 * Lists the apps the user has chosen to ignore, kept as keys of the private SharedPreferences file
 * "ignore" with each app's label as the value. The companion functions read and write that file.
 * The fragment resolves each stored key through PackageManager into an IgnoreItem and shows the
 * items sorted in a grid, or shows a text view when none resolve. onCreateView must run before
 * onStart because it assigns the lateinit fields that IgnoreAdapter and IgnoreItem read, and each
 * removal is followed by a full reload.
 */
package assistant.cleanassistant

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brarilor.ToolsFramageManager
import com.androidassistant.free.R
import com.tools.tools.FormatUtils

import com.tools.tools.BaseItem
import com.tools.tools.StorageAdapter

import java.text.Collator
import java.util.Locale

class IgnoreFragment : Fragment() {

    lateinit var gridView: GridView

    lateinit var textView: TextView

    lateinit var layout: View

    lateinit var packageManager: PackageManager

    lateinit var itemInflater: LayoutInflater

    lateinit var adapter: IgnoreAdapter

    lateinit var appResources: Resources

    companion object {
        fun saveIgnored(context: Context, label: String, packageName: String) {
            context.getSharedPreferences("ignore", Context.MODE_PRIVATE).edit()
                .putString(packageName, label).commit()
        }

        /**
         * Makes the file match apps exactly: clear() in the same editor drops every earlier key
         * before the puts are committed. An app listed twice keeps its last label, since the
         * package name is the key, and an empty list leaves the file empty.
         */
        fun replaceAll(context: Context, apps: List<AddIgnoreFragment.AppItem>) {
            val editor = context.getSharedPreferences("ignore", Context.MODE_PRIVATE).edit()
            editor.clear()
            for (app in apps) {
                editor.putString(app.packageName, app.label)
            }
            editor.commit()
        }

        fun removeIgnored(context: Context, packageName: String?) {
            context.getSharedPreferences("ignore", Context.MODE_PRIVATE).edit()
                .remove(packageName).commit()
        }

        /**
         * Returns only package names and never reads the stored labels; the order follows
         * prefs.all, which is why reload sorts afterwards.
         */
        fun loadIgnored(context: Context): List<String> {
            val prefs = context.getSharedPreferences("ignore", Context.MODE_PRIVATE)
            val result = ArrayList<String>()
            result.addAll(prefs.all.keys)
            return result
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloads on each start so changes made to the file or to installed apps while stopped
        // show up; adapter already exists because onCreateView runs first.
        adapter.reload(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layout = inflater.inflate(R.layout.zzz_ignore_list, container, false)
        packageManager = activity!!.packageManager
        itemInflater = LayoutInflater.from(activity)
        appResources = resources
        gridView = layout.findViewById(R.id.gridView)
        textView = layout.findViewById(R.id.textView1)
        adapter = IgnoreAdapter(activity!!)
        gridView.adapter = adapter
        val button = layout.findViewById<Button>(R.id.button1)
        button.setOnClickListener {
            val intent = Intent(activity, ToolsFramageManager::class.java)
            intent.putExtra("fragmentId", R.string.ignorelist_settings)
            activity!!.startActivity(intent)
        }
        return layout
    }

    inner class IgnoreAdapter(context: Context) : StorageAdapter(context) {

        /**
         * Lowercases both labels with the default locale, then compares them with the default
         * Collator, so case never splits names: "beta" and "Alpha" become "beta" and "alpha", and
         * Alpha sorts first.
         */
        private fun compareItems(o0: BaseItem, o1: BaseItem): Int {
            val collator = Collator.getInstance()
            val label1 = (o0 as IgnoreItem).label!!.lowercase(Locale.getDefault())
            val label2 = (o1 as IgnoreItem).label!!.lowercase(Locale.getDefault())
            return collator.compare(label1, label2)
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            return (getItem(position) as BaseItem).createView()
        }

        fun reload(apps: List<AddIgnoreFragment.AppItem>?) {
            clear()
            val ignoreIds = loadIgnored(activity!!)
            for (packageName in ignoreIds) {
                var appInfo: ApplicationInfo? = null
                try {
                    // A stored package that is no longer installed throws NameNotFoundException
                    // and is left out of the list, though its key stays in the file.
                    appInfo = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_ACTIVITIES)
                } catch (e: PackageManager.NameNotFoundException) {
                }
                if (appInfo != null) {
                    add(IgnoreItem(appInfo))
                }
            }
            sort { a, b -> compareItems(a, b) }
            // With nothing resolvable, such as an empty file or only uninstalled packages, the
            // grid is hidden and the text is shown.
            if (count == 0) {
                gridView.visibility = View.GONE
                textView.visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
                gridView.visibility = View.VISIBLE
            }
            notifyDataSetChanged()
        }
    }

    inner class IgnoreItem(private val applicationInfo: ApplicationInfo) : BaseItem() {
        private var iconBitmap: Bitmap? = null

        private val packageName: String = applicationInfo.packageName ?: "Unkown"

        val label: String? = applicationInfo.loadLabel(packageManager).toString() ?: "Unkown"

        val icon: Bitmap?
            get() {
                // Converts the icon on the first read only and caches it; any failure falls back
                // to the bundled default_icon.
                if (iconBitmap == null) {
                    try {
                        iconBitmap =
                            FormatUtils.drawableToBitmap((applicationInfo.loadIcon(packageManager)),
                                FormatUtils.iconSize(activity))
                    } catch (e: Exception) {
                        iconBitmap = BitmapFactory.decodeResource(appResources, R.drawable.default_icon)
                    }

                }
                return iconBitmap
            }

        override fun createView(): View {
            val layout = itemInflater.inflate(R.layout.zzz_ignore_item, null)
            layout.findViewById<ImageView>(R.id.imageView1).setImageBitmap(icon)
            layout.findViewById<TextView>(R.id.textView1).text = label
            // Deletes this package's key and reloads the whole adapter, which drops this item and
            // may switch to the empty text.
            layout.findViewById<ImageView>(R.id.imageView2).setOnClickListener {
                removeIgnored(activity!!, packageName)
                adapter.reload(null)
            }
            return layout
        }

    }
}
