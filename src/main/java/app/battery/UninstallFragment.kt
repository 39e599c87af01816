/*
 * Lists the user-installed packages in a grid, where the user can check, sort, uninstall, open or
 * inspect them. onCreateView inflates the layout and keeps the inflater, and onActivityCreated
 * then finds the views in that layout and wires up the package manager, preferences, adapter and
 * listeners, so it must run second. onResume calls reloadApps while needsRefresh is set. The
 * package query runs on a worker thread, and the handler puts its result into appList. sortBy
 * sorts appList and copies it into the adapter. Each AppItem keeps one package's data and builds
 * its own row, loading the icon on first display.
 */
package app.battery

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils

import java.io.File
import java.text.Collator
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class UninstallFragment : Fragment() {
    lateinit var packageManager: PackageManager
    lateinit var itemInflater: LayoutInflater
    lateinit var adapter: AppAdapter
    lateinit var prefs: SharedPreferences
    lateinit var gridView: GridView
    lateinit var progressBar: LinearLayout
    lateinit var layout: LinearLayout
    /**
     * Pixel size used by loadDetails when turning icons into bitmaps; set at the end of
     * onActivityCreated from R.dimen.size_30.
     */
    var iconSize = 0
        private set
    /**
     * Master list of rows; the adapter only holds a sorted copy made by sortBy, and button2 walks
     * this list, not the adapter.
     */
    val appList: MutableList<AppItem> = ArrayList<AppItem>()
    /**
     * Starts true so the first onResume loads the list; the uninstall paths set it again so
     * returning to the fragment reloads.
     */
    private var needsRefresh = true

    /**
     * Created on the main thread, so handleMessage runs there. This is how reloadApps gets back
     * from its worker thread to touch views; the worker's list replaces appList here.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(m: Message) {
            appList.clear()
            @Suppress("UNCHECKED_CAST")
            appList.addAll(m.obj as List<AppItem>)
            // The adapter is filled only inside sortBy, so this call is what makes the new list
            // appear, in the saved sort order.
            adapter.sortBy(prefs.getInt("sort", 0))
            gridView.setVisibility(View.VISIBLE)
            progressBar.setVisibility(View.GONE)
        }
    }

    override fun onResume() {
        super.onResume()
        if (needsRefresh) {
            // Cleared before loading so later resumes reuse the list until an uninstall sets it
            // again.
            needsRefresh = false
            reloadApps()
        }
    }

    fun reloadApps() {
        gridView.setVisibility(View.GONE)
        progressBar.setVisibility(View.VISIBLE)
        // Loads on a worker thread into a list of its own, then hands it to the handler so the
        // list swap, sorting and the view swap happen on the main thread.
        object : Thread() {
            override fun run() {
                handler.obtainMessage(0, queryInstalledApps()).sendToTarget()
            }
        }.start()
    }

    /**
     * Runs on the worker thread, and each AppItem built here loads its label there too. Packages
     * with the FLAG_SYSTEM bit set are skipped. Because the catch is outside the loop, a failure
     * returns the items added so far, or an empty list if the query itself fails.
     */
    fun queryInstalledApps(): MutableList<AppItem> {
        val apps = ArrayList<AppItem>()
        try {
            val packages =
                this.packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)
            for (pi in packages) {
                if ((pi.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) apps.add(
                    AppItem(
                        pi
                    )
                )
            }
        } catch (_: Exception) {

        }
        return apps
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity: FragmentActivity = requireActivity()
        this.packageManager = activity.packageManager
        // Activity-private preferences; the "sort" key holds 0 for name, 1 for time or 2 for size.
        this.prefs = activity.getPreferences(MODE_PRIVATE)
        this.adapter = AppAdapter(activity)
        gridView = layout.findViewById<GridView>(R.id.listView1)
        progressBar = layout.findViewById<LinearLayout>(R.id.progressBar)
        gridView.adapter = adapter
        // Column count is FormatUtils.getScreenWidth divided by 350, so 1080 gives 3. Anything
        // under 350 gives 0, which is clamped to 1.
        var numColumns: Int = FormatUtils.getScreenWidth(activity) / 350
        if (numColumns < 1) numColumns = 1
        gridView.numColumns = numColumns

        gridView.onItemClickListener =
            OnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, id: Long ->
                val appItem = adapter.getItem(position)!!
                // Setting the box fires its change listener, which is what updates checked; the
                // box is the one from the item's latest createView.
                appItem.checkBox.isChecked = !appItem.checked
                Unit
            }

        gridView.onItemLongClickListener =
            OnItemLongClickListener { av: AdapterView<*>?, v: View?, position: Int, id: Long ->
                val item = adapter.getItem(position)
                val popup = PopupMenu(requireActivity(), v)
                val menu = popup.menu
                menu.add(0, 0, 0, R.string.uninstall_uninstall)
                menu.add(0, 1, 0, R.string.switchto)
                menu.add(0, 2, 0, R.string.file_details_attr)

                popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                    when (menuItem.itemId) {
                        0 -> {
                            // Set before ThemeUtils.uninstallApp so the next onResume reloads the list.
                            needsRefresh = true
                            ThemeUtils.uninstallApp(requireActivity(), item!!.packageName)
                        }

                        1 -> try {
                            // Returns null for packages without a launcher entry, and then the tap
                            // does nothing. A failed start shows the toast instead.
                            val intent = packageManager.getLaunchIntentForPackage(item!!.packageName)
                            if (intent != null) {
                                startActivity(intent)
                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                requireActivity(),
                                getString(R.string.switchto_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        2 -> ThemeUtils.showAppDetails(requireActivity(), item!!.packageName)
                        else -> {}
                    }
                    true
                }

                popup.show()
                // Returning true consumes the long press, so the item click does not also fire.
                true
            }

        val button1 = layout.findViewById<Button>(R.id.button1)
        button1.setOnClickListener { v: View? ->
            val popup = PopupMenu(requireActivity(), v)
            popup.menuInflater.inflate(R.menu.process_s, popup.menu)
            // Titles are set by position: 0 is name, 1 is time and 2 is size, matching sortBy's
            // cases.
            popup.menu.getItem(0).title = getString(R.string.name)
            popup.menu.getItem(1).title = getString(R.string.time)
            popup.menu.getItem(2).title = getString(R.string.size)
            val sort = prefs.getInt("sort", 0)
            // Only values 0 to 2 have a menu item to tick; a larger saved value leaves none
            // checked.
            if (sort < 3) popup.menu.getItem(sort).isChecked = true

            popup.setOnMenuItemClickListener { item: MenuItem ->
                prefs.edit().putInt("sort", item.order).commit()
                adapter.sortBy(prefs.getInt("sort", 0))
                true
            }

            popup.show()
        }

        val button2 = layout.findViewById<Button>(R.id.button2)
        // Starts one uninstall per checked item, in appList order. needsRefresh makes the return
        // to this fragment reload the list.
        button2.setOnClickListener { v: View? ->
            needsRefresh = true
            for (item in appList) {
                if (item.checked) {
                    ThemeUtils.uninstallApp(requireActivity(), item.packageName)
                }
            }
        }

        val button3 = layout.findViewById<Button>(R.id.button3)
        // Reloads right away, whether or not needsRefresh is set.
        button3.setOnClickListener { v: View? ->
            reloadApps()
        }

        iconSize = requireActivity().resources.getDimensionPixelSize(R.dimen.size_30)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored so onActivityCreated can find the grid, progress bar and buttons in it.
        layout = inflater.inflate(R.layout.uninstall_main, container, false) as LinearLayout
        layout.setBackgroundColor(
            ThemeUtils.getAttrColor(
                requireActivity(),
                R.attr.color_background
            )
        )
        layout.findViewById<View>(R.id.linearLayout)
            .setBackgroundColor(ThemeUtils.getAttrColor(requireActivity(), R.attr.color_buttonbar))
        // Kept for AppItem.createView, which inflates each row with it.
        itemInflater = inflater
        return layout
    }

    /**
     * The simple_list_item_1 layout passed here is never used, because getView builds every row
     * through AppItem.createView.
     */
    inner class AppAdapter(context: Context) : ArrayAdapter<AppItem?>(
        context, android.R.layout.simple_list_item_1
    ) {
        /**
         * Sorts appList in place, then rebuilds the adapter from it. Any other sortType leaves the
         * comparator null. With two or more items, Collections.sort then falls back to natural
         * ordering, which AppItem does not have. The exception is swallowed and appList keeps its
         * order.
         */
        fun sortBy(sortType: Int) {
            try {
                var comparator: Comparator<AppItem>? = null
                when (sortType) {
                    // Collator compares the lowercased labels by the default locale's rules rather
                    // than by raw char codes.
                    0 -> comparator = Comparator { item1: AppItem, item2: AppItem ->
                        val collator = Collator.getInstance()
                        collator.compare(
                            item1.label.lowercase(Locale.getDefault()),
                            item2.label.lowercase(Locale.getDefault())
                        )
                    }

                    // Newest first: lastModified 200 against 100 returns -1, so the 200 item comes
                    // first.
                    1 -> comparator = Comparator { item1: AppItem, item2: AppItem ->
                        if (item1.lastModified > item2.lastModified) -1
                        else if (item1.lastModified < item2.lastModified) 1
                        else 0
                    }

                    // Largest first, by the same scheme as the time comparator.
                    2 -> comparator = Comparator { item1: AppItem, item2: AppItem ->
                        if (item1.size > item2.size) -1
                        else if (item1.size < item2.size) 1
                        else 0
                    }
                }
                Collections.sort(appList, comparator)
            } catch (_: Exception) {
            }

            // Refills the adapter from appList and invalidates the data, so the grid rebuilds
            // every row.
            this.clear()
            for (appItem in appList) {
                this.add(appItem)
            }
            this.notifyDataSetInvalidated()
        }

        /**
         * convertView is ignored, so each call inflates a fresh row and repoints that item's
         * checkBox to it.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            return item!!.createView()
        }
    }

    /**
     * Captures one package's name, label, size and date up front. A failure part way leaves the
     * later fields at their defaults: label "", size and lastModified 0.
     */
    inner class AppItem(private val packageInfo: PackageInfo) {
        lateinit var packageName: String
        var label: String = ""
            private set
        var checked: Boolean = false
            private set
        lateinit var checkBox: CheckBox
        private var icon: Bitmap? = null
        private var summary: String? = ""
        private var location: String? = ""
        var size: Long = 0
            private set
        var lastModified: Long = 0
            private set

        init {
            try {
                packageName = packageInfo.packageName
                label = packageInfo.applicationInfo.loadLabel(packageManager).toString()
                // Both values come from the package's sourceDir file; size is its length in bytes
                // and lastModified its time in milliseconds.
                val file = File(packageInfo.applicationInfo.sourceDir)
                size = file.length()
                lastModified = file.lastModified()
            } catch (_: Exception) {
            }
        }

        fun createView(): View {
            // The icon doubles as the marker that details are loaded, so if the icon fails to
            // load, loadDetails runs again on every createView.
            if (this.icon == null) this.loadDetails()
            val view =
                itemInflater.inflate(R.layout.item_icon_text2v_text_cb, null)
            view.setBackgroundColor(
                ThemeUtils.getAttrColor(
                    requireActivity(),
                    R.attr.color_item_background
                )
            )
            // Without a bitmap, the tinted pop_install drawable is shown instead.
            if (this.icon == null) {
                val iconView = view.findViewById<ImageView>(R.id.imageView1)
                iconView.setImageDrawable(
                    ThemeUtils.getTintedDrawable(
                        resources,
                        R.drawable.pop_install,
                        ThemeUtils.getAttrColor(requireActivity(), R.attr.color_imagetint)
                    )
                )
            } else {
                val iconView = view.findViewById<ImageView>(R.id.imageView1)
                iconView.setImageBitmap(this.icon)
            }

            val labelView = view.findViewById<TextView>(R.id.textView1)
            labelView.text = this.label

            val summaryView = view.findViewById<TextView>(R.id.textView2)
            summaryView.text = this.summary

            val locationView = view.findViewById<TextView>(R.id.textView3)
            locationView.text = this.location

            this.checkBox = view.findViewById<CheckBox>(R.id.checkBox1)
            // Restores the saved state on the new view before the listener is attached, so this
            // assignment does not fire it.
            this.checkBox.isChecked = this.checked
            this.checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                this.checked = isChecked
                this.checkBox.invalidate()
            }
            return view
        }

        /**
         * Runs on the main thread from getView. It builds the icon bitmap at iconSize, the size
         * and time summary, and a location string.
         */
        fun loadDetails() {
            try {
                icon = FormatUtils.drawableToBitmap(
                    packageInfo.applicationInfo.loadIcon(
                        packageManager
                    ), iconSize
                )
            } catch (e: Exception) {
                println("Exception: " + e.message)
            }

            // Builds "<size label>: <formatted size>, <time label>: <formatted date>" from the
            // values read in init.
            summary = "" + getString(R.string.size) + ": " + FormatUtils.formatSize(size) + ", "
            summary += getString(R.string.time) + ": " + FormatUtils.formatDate(lastModified)

            try {
                val sourceDir = packageInfo.applicationInfo.sourceDir
                // A sourceDir under /data picks the app2sd_table3 string; any other path picks
                // app2sd_table2. If reading sourceDir fails, location stays "".
                if (sourceDir.startsWith("/data")) {
                    location = getString(R.string.app2sd_table3)
                } else {
                    location = getString(R.string.app2sd_table2)
                }
            } catch (e: Exception) {
            }
        }
    }
}
