/*
 * Lists the user-installed apps that hold any of a fixed set of sensitive permissions. Each row
 * shows the app's icon, its label and a sentence naming the granted permission groups, with those
 * groups highlighted. onStart wires up the views and calls loadApps, whose background thread
 * builds one AppInfo per installed package and keeps only those for which loadPermissions returns
 * true. That thread reaches the main thread only through handler messages: message 1 shows the
 * progress bar, and message 0 carries the finished list, which AppAdapter sorts by label and
 * shows. Tapping a row opens a menu to uninstall the app, launch it or show its details.
 */
package app.battery

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils
import java.text.Collator
import java.util.Collections
import java.util.Comparator
import java.util.Locale

class PermissionAppsFragment : Fragment() {
    /**
     * Set in onCreateView. onStart looks up its children, so it relies on the fragment lifecycle
     * calling onCreateView before onStart.
     */
    lateinit var layout: LinearLayout

    lateinit var permissionList: GridView
    lateinit var progressBar: LinearLayout
    lateinit var adapter: AppAdapter
    lateinit var itemInflater: LayoutInflater
    lateinit var res: Resources
    lateinit var packageManager: PackageManager
    /**
     * Holds the latest list delivered by handler message 0. onStart resets it to an empty list
     * before each scan.
     */
    lateinit var list: MutableList<AppInfo>
    /**
     * Pixel size for row icons. It is read in onStart before loadApps, so it is set before any
     * AppInfo.loadIcon call.
     */
    var iconSize = 0
        private set

    /**
     * Every listed AppInfo has a label, because loadPermissions sets it before it can return true.
     */
    val comparator = Comparator<AppInfo> { a, b -> compareByLabel(a, b) }

    // The order matters: AppInfo.loadPermissions reads the flags by index.
    val permissionNames = arrayOf(
            "android.permission.SEND_SMS",
            "android.permission.READ_SMS",
            "android.permission.WRITE_SMS",

            "android.permission.CALL_PHONE",

            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",

            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",

            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PRIVILEGED",

            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"
    )

    /**
     * Runs on every start of the fragment, so each return to it builds a fresh adapter and list
     * and rescans all packages.
     */
    override fun onStart() {
        super.onStart()

        permissionList = layout.findViewById<View>(R.id.list) as GridView
        progressBar = layout.findViewById<View>(R.id.progressBar) as LinearLayout
        adapter = AppAdapter(activity!!)
        permissionList.adapter = adapter

        itemInflater = LayoutInflater.from(activity)
        res = activity!!.resources
        packageManager = activity!!.packageManager
        list = ArrayList()
        
        permissionList.setOnItemClickListener { _, view, position, _ ->
            val info = adapter.getItem(position)
            val popup = PopupMenu(activity, view)
            val menu = popup.menu
            // The item ids 0, 1 and 2 given here are the cases matched in the listener below.
            menu.add(0, 0, 0, R.string.uninstall_uninstall)
            menu.add(0, 1, 0, R.string.switchto)
            menu.add(0, 2, 0, R.string.file_details_attr)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    0 -> ThemeUtils.uninstallApp(activity, info!!.packageName)
                    1 -> {
                        try {
                            // getLaunchIntentForPackage returns null for a package with no
                            // launcher activity. That case and any exception from starting the
                            // activity both show the same failure toast.
                            val intent = packageManager.getLaunchIntentForPackage(info!!.packageName)
                            if (intent != null) {
                                startActivity(intent)
                            } else {
                                Toast.makeText(activity, getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(activity, getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                    2 -> ThemeUtils.showAppDetails(activity, info!!.packageName)
                }
                true
            }
            popup.show()
        }

        iconSize = activity!!.resources.getDimensionPixelSize(R.dimen.size_30)
        loadApps()
    }

    /**
     * Scans on a background thread because querying every package and checking twelve permissions
     * for each is slow. Results reach the views only through handler, since views must be changed
     * on the main thread.
     */
    fun loadApps() {
        val thread = object : Thread() {
            override fun run() {
                // Message 1 switches to the progress bar before the scan begins.
                handler.sendEmptyMessage(1)

                // A list of its own, handed to the main thread with message 0, so a second load
                // never changes the list the main thread is sorting.
                val list = ArrayList<AppInfo>()
                val packageInfos = packageManager
                        .getInstalledPackages(PackageManager.GET_SIGNATURES)

                for (pi in packageInfos) {
                    val info = AppInfo()
                    // A package is kept only when it is not a system app, holds at least one
                    // listed permission, and is built without an exception.
                    if (info.loadPermissions(pi)) {
                        list.add(info)
                    }
                }

                handler.obtainMessage(0, list).sendToTarget()
            }
        }
        thread.start()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there and may touch the views.
     */
    val handler = object : Handler() {
        override fun handleMessage(m: Message) {
            when (m.what) {
                0 -> {
                    @Suppress("UNCHECKED_CAST")
                    list = m.obj as MutableList<AppInfo>
                    adapter.replaceAll(list)
                    permissionList.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                1 -> {
                    permissionList.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.grid_p_ad, container, false) as LinearLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        return layout
    }

    inner class AppAdapter(context: Context) : ArrayAdapter<AppInfo>(context, android.R.layout.simple_list_item_1) {
        /**
         * Sorts the given list in place, then replaces the adapter's contents with it. An
         * exception from sorting is swallowed, so the apps are still shown.
         */
        fun replaceAll(list: List<AppInfo>) {
            try {
                Collections.sort(list, comparator)
            } catch (e: Exception) {}

            clear()
            for (i in list.indices) {
                add(list[i])
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is ignored, so each call inflates a new row through AppInfo.createView.
            val info = getItem(position)!!
            return info.createView()
        }

    }

    /**
     * Holds one row's data. It is filled by loadPermissions on the scan thread and later rendered
     * by createView on the main thread.
     */
    inner class AppInfo {
        lateinit var packageName: String
        var label: String? = null
            private set
        private var icon: Bitmap? = null

        /**
         * hasPermission[i] tells whether permissionNames[i] is granted.
         */
        lateinit var hasPermission: BooleanArray
        private var packageInfo: PackageInfo? = null
        // Start and end offsets in text of each highlighted permission group.
        lateinit var countPos: Array<IntArray>
        private var text = StringBuffer()

        fun createView(): View {
            // The icon is loaded on first use. If loading fails, icon stays null and the next call
            // tries again.
            if (icon == null) {
                loadIcon()
            }
            val view = itemInflater.inflate(R.layout.item_icon_text2v, null)
            view.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_item_background))
            val iconView = view.findViewById<View>(R.id.imageView1) as ImageView
            iconView.setImageBitmap(icon)
            val title = view.findViewById<View>(R.id.textView1) as TextView
            title.text = label

            val permissionsView = view.findViewById<View>(R.id.textView2) as TextView
            permissionsView.isSingleLine = false
            val styledText = SpannableStringBuilder(text.toString())

            // Each countPos entry becomes one highlight span over text. Entries that no group
            // filled stay {0, 0} and give empty spans.
            val size = countPos.size
            for (i in 0 until size) {
                styledText.setSpan(ForegroundColorSpan(ThemeUtils.getAttrColor(activity, R.attr.color_highlightColor)),
                        countPos[i][0], countPos[i][1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            }

            permissionsView.text = styledText

            return view
        }

        fun loadIcon() {
            try {
                icon = FormatUtils.drawableToBitmap(packageInfo!!.applicationInfo.loadIcon(packageManager), iconSize)
            } catch (e: Exception) {
            }

        }

        /**
         * Returns false for system apps, for apps with none of the listed permissions, and on any
         * exception. Otherwise it fills label, text and countPos for createView. text names the
         * permission groups in a fixed order, joined by ", ", and each group fills one countPos
         * entry.
         */
        fun loadPermissions(pi: PackageInfo): Boolean {
            packageInfo = pi
            try {
                packageName = pi.packageName
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                if ((applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    return false
                }

                hasPermission = BooleanArray(permissionNames.size)
                var hasAny = false
                var grantedCount = 0

                for (i in hasPermission.indices) {
                    hasPermission[i] = packageManager.checkPermission(permissionNames[i], packageName) == PackageManager.PERMISSION_GRANTED
                    if (hasPermission[i]) {
                        hasAny = true
                        grantedCount++
                    }
                }
                if (!hasAny) return false

                text = StringBuffer()
                label = pi.applicationInfo.loadLabel(packageManager).toString()
                if (label == null) label = ""

                // Holds one entry per granted permission. The groups never outnumber it, since
                // each group needs at least one granted flag and several flags can share a group.
                // For example, SEND_SMS plus READ_SMS gives two entries, but only the SMS group
                // fills one.
                countPos = Array(grantedCount) { IntArray(2) }

                // Collects the SMS verbs joined by "/"; for example, send and write give
                // send/write.
                var flag = false
                val sb = StringBuffer()
                var smsmark = 0
                if (hasPermission[0]) {
                    smsmark = 1
                    flag = true
                    sb.append(getString(R.string.permission_send))
                }
                if (hasPermission[1]) {
                    if (flag) sb.append("/")
                    smsmark = 1
                    flag = true
                    sb.append(getString(R.string.permission_read))
                }
                if (hasPermission[2]) {
                    if (flag) sb.append("/")
                    smsmark = 1
                    sb.append(getString(R.string.permission_write))
                }

                var poskey = 0
                if (smsmark == 1) {
                    // SMS is always the first group, so text is empty here and the start offset is
                    // just sb's length. The highlight therefore begins after the verbs only when
                    // the formatted string opens with sb.
                    countPos[poskey][0] = sb.length
                    text.append(getString(R.string.permission_sms, sb))
                    countPos[poskey][1] = text.length
                    poskey++
                }

                // CALL_PHONE and CALL_PRIVILEGED both map to the single call group.
                if (hasPermission[3] || hasPermission[9]) {
                    if (text.isNotEmpty()) text.append(", ")
                    countPos[poskey][0] = text.length
                    text.append(getString(R.string.permission_callphone))
                    countPos[poskey][1] = text.length
                    poskey++
                }

                flag = false
                val sb2 = StringBuffer()
                // The ", " separator is added once, by whichever of read and write comes first.
                // The else branch below covers the case where only write is granted.
                if (hasPermission[4]) {
                    if (text.isNotEmpty()) text.append(", ")
                    flag = true
                    sb2.append(getString(R.string.permission_read))
                }
                if (hasPermission[5]) {
                    if (flag) {
                        sb2.append("/")
                    } else if (text.isNotEmpty()) {
                        text.append(", ")
                    }
                    flag = true
                    sb2.append(getString(R.string.permission_write))
                }
                if (flag) {
                    // The start offset skips sb2's length, so the highlight begins after the verbs
                    // only when the formatted string opens with sb2.
                    countPos[poskey][0] = text.length + sb2.length
                    text.append(getString(R.string.permission_contact, sb2))
                    countPos[poskey][1] = text.length
                    poskey++
                }

                val recordword = getString(R.string.permission_get)
                if (hasPermission[6] || hasPermission[7]) {
                    if (text.isNotEmpty()) text.append(", ")
                    // The start offset points just past recordword, so the span covers the space
                    // and the location word. For example, with text empty and a three-letter
                    // recordword, the span starts at 3 and runs to the end of the text.
                    countPos[poskey][0] = text.length + recordword.length 
                    text.append(recordword + " " + getString(R.string.location))
                    countPos[poskey][1] = text.length
                    poskey++
                }

                if (hasPermission[8]) {
                    if (text.isNotEmpty()) text.append(", ")
                    countPos[poskey][0] = text.length + recordword.length 
                    // As with location, the highlight starts right after recordword, which relies
                    // on the formatted string opening with it.
                    text.append(getString(R.string.permission_state, recordword))
                    countPos[poskey][1] = text.length
                    poskey++
                }

                val useword = getString(R.string.permission_use)
                if (hasPermission[10]) {
                    if (text.isNotEmpty()) text.append(", ")
                    // The highlight starts after useword, which relies on the formatted string
                    // opening with it; the camera entry below does the same.
                    countPos[poskey][0] = text.length + useword.length 
                    text.append(getString(R.string.permission_recordaudio, useword))
                    countPos[poskey][1] = text.length
                    poskey++
                }
                // Camera is the last group, so poskey is not advanced after it.
                if (hasPermission[11]) {
                    if (text.isNotEmpty()) text.append(", ")
                    countPos[poskey][0] = text.length + useword.length 
                    text.append(getString(R.string.permission_camera, useword))
                    countPos[poskey][1] = text.length
                }
            } catch (e: Exception) {
                // A package gone during the scan, or any other failure, leaves the entry half
                // built, so it is not listed.
                System.out.println("Exception: " + e.message)
                return false
            }

            return true
        }
    }

    companion object {
        /**
         * Builds a Collator for the default locale on each comparison and compares the lowercased
         * labels. label!! holds because only AppInfo objects that passed loadPermissions reach the
         * adapter.
         */
        private fun compareByLabel(a: AppInfo, b: AppInfo): Int {
            val collator = Collator.getInstance()
            val thisLabel = a.label!!.lowercase(Locale.getDefault())
            val thatLabel = b.label!!.lowercase(Locale.getDefault())
            return collator.compare(thisLabel, thatLabel)
        }
    }
}
