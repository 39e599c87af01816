/*
 * Shows each installed app that has a launch intent in a grid, with a checkbox preset from the
 * ignore list that IgnoreFragment loads, and passes the checked apps back to IgnoreFragment when
 * OK is pressed. onCreateView must run first, because it sets the packageManager, layoutInflater
 * and resources fields that AppItem and AppListAdapter read while they are built. The adapter's
 * init loads and sorts the items. Each row's view is built fresh by its AppItem, and checkbox
 * changes flow into that item's checked flag, which saveIgnoreList gathers before the activity
 * finishes.
 */
package assistant.cleanassistant

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tools.tools.BaseItem
import com.tools.tools.StorageAdapter
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import java.text.Collator
import java.util.Locale

class AddIgnoreFragment : Fragment() {
    /**
     * Set in onCreateView and read by the inner classes; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageManager: PackageManager
    private lateinit var layoutInflater: LayoutInflater
    private lateinit var resources: Resources

    private lateinit var layout: View

    /**
     * initialChecked is true when the package was already in the ignore list; after that, checked
     * changes only through the row's checkbox listener.
     */
    inner class AppItem(private val appInfo: ApplicationInfo,private val initialChecked: Boolean) : BaseItem() {
        val packageName: String = appInfo.packageName
        val label: String
        private var icon: Bitmap? = null
        var checkBox: CheckBox? = null
            private set
        var checked: Boolean = initialChecked
            private set

        init {
            // The label is loaded once here, so sorting compares stored strings and does not query
            // the package manager again.
            label = appInfo.loadLabel(packageManager).toString()
        }

        /**
         * A new view is inflated on every call, and checkBox is overwritten with the newest box.
         */
        override fun createView(): View {
            val view = layoutInflater.inflate(R.layout.zzz_task_item, null)
            val imageView = view.findViewById<View>(R.id.imageView1) as ImageView
            imageView.setImageBitmap(getIcon())
            val textView = view.findViewById<View>(R.id.textView1) as TextView
            textView.text = label
            val checkBox = view.findViewById<View>(R.id.checkBox1) as CheckBox
            this.checkBox = checkBox
            checkBox.isFocusable = false
            checkBox.isChecked = checked
            // The item, not the view, holds the state, so the tick survives when getView rebuilds
            // the row.
            checkBox.setOnCheckedChangeListener { button, isChecked ->
                checked = isChecked
                this.checkBox!!.invalidate()
            }
            return view
        }

        /**
         * The icon is loaded lazily and cached; if loading fails, the default bitmap is cached
         * instead, so the failing load is not retried.
         */
        fun getIcon(): Bitmap? {
            if (icon == null) {
                try {
                    icon = FormatUtils.drawableToBitmap(appInfo.loadIcon(packageManager), FormatUtils.iconSize(activity))
                } catch (e: Exception) {
                    // Fall back to the bundled icon when the app icon cannot be loaded
                    icon = BitmapFactory.decodeResource(resources, R.drawable.default_icon)
                }
            }
            return icon
        }
    }

    inner class AppListAdapter(context: Context) : StorageAdapter(context) {
        /**
         * Both labels are lowercased before collation, so "apple" sorts before "Banana" whatever
         * their case.
         */
        private val compareByLabel =
            Comparator<BaseItem> { a, b ->
                val collator = Collator.getInstance()
                collator.compare(
                    (a as AppItem).label.lowercase(Locale.getDefault()),
                    (b as AppItem).label.lowercase(Locale.getDefault())
                )
            }

        init {
            // The stored ignore list is read once, before the scan, and is used to preset each
            // item's checkbox.
            val ignoreList = IgnoreFragment.loadIgnored(activity!!)
            val applications = packageManager.getInstalledApplications(PackageManager.GET_CONFIGURATIONS)
            for (ai in applications) {
                if (ai != null) {
                    val packageName = ai.packageName
                    if (packageName != null) {
                        val ignored = ignoreList.contains(packageName)
                        // Only apps that can be launched are offered
                        if (packageManager.getLaunchIntentForPackage(ai.packageName) != null) add(AppItem(ai, ignored))
                    }
                }
            }
            // Sorting runs once, after every item has been added.
            sort(compareByLabel)
        }

        /**
         * Walks every position, not only the visible rows, and passes only the checked items to
         * replaceAll.
         */
        fun saveIgnoreList() {
            val checkedItems = ArrayList<AppItem>()
            for (i in 0 until count) {
                val item = getItem(i) as AppItem
                if (item.checked) checkedItems.add(item)
            }
            IgnoreFragment.replaceAll(activity!!, checkedItems)
        }

        /**
         * convertView is ignored, so a row's view is never reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: BaseItem = getItem(position)!!
            return item.createView()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layout = inflater.inflate(R.layout.zzz_ignore_list, container, false)
        packageManager = activity!!.packageManager
        layoutInflater = LayoutInflater.from(activity)
        resources = getResources()

        val gridView = layout.findViewById<View>(R.id.gridView) as GridView

        val adapter = AppListAdapter(activity!!)
        gridView.adapter = adapter
        gridView.onItemClickListener=AdapterView.OnItemClickListener{ parent, view, position, id ->  onAddIgnoreItemClick(adapter, parent, view, position, id)  }

        val ok = layout.findViewById<View>(R.id.button1) as Button
        ok.setText(android.R.string.ok)
        ok.setOnClickListener { v -> onOkClick(adapter, this, v)  }
        return layout
    }

    private fun onAddIgnoreItemClick(
        adapter: AppListAdapter, parent: AdapterView<*>,
        view: View?, position: Int, id: Long
    ) {
        // Toggling the tapped row's box fires its listener, which updates the item's checked flag.
        val checkBox = view!!.findViewById<View>(R.id.checkBox1) as CheckBox
        checkBox.setChecked(!checkBox.isChecked())
        if (position == 0) adapter.notifyDataSetInvalidated()
    }

    /**
     * The list is saved before finish so that the choices are written before the activity closes.
     */
    private fun onOkClick(adapter: AppListAdapter, addIgnoreFragment: AddIgnoreFragment, v: View?) {
        adapter.saveIgnoreList()
        addIgnoreFragment.activity!!.finish()
    }
}
