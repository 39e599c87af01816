/*
 * Lists installed apps that hold more than 100 KB of cache in a grid, lets the user check and sort
 * them, and passes the checked ones to TaskManager for clearing. onCreate loads the shared
 * preferences and the TaskManager, onCreateView builds the views and listeners, and onStart calls
 * loadCacheAsync. loadCacheAsync runs scanCache on a worker thread, and every view change goes
 * back through runOnUiThread. The scan needs the usage-stats app op; without it a prompt linking
 * to settings replaces the grid. The "cachelist" preferences held in the companion store the sort
 * order, the last clear time and per-package marks, so onCreate must run before any companion
 * call.
 */
package assistant.cleanassistant

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.androidassistant.free.R
import com.tools.tools.ThemeUtils

class CacheFragment : Fragment() {
    lateinit var inflater: LayoutInflater
    lateinit var packageManager: PackageManager
    lateinit var appResources: Resources
    lateinit var adapter: CacheAdapter
    lateinit var gridView: GridView
    lateinit var button: Button
    lateinit var buttonBar: View
    lateinit var layout: RelativeLayout
    lateinit var taskManager: TaskManager
    lateinit var progressBar: LinearLayout
    lateinit var textView: TextView
    /**
     * Read from the "isAutoClear" argument; when true, the freshly scanned list goes straight to
     * killSelectedTask without waiting for the user.
     */
    var autoClear: Boolean = false
        private set

    /**
     * Index 0 counts the listed packages and index 1 sums their cache bytes, reset for each scan
     * that passes the permission check; two apps with 200 KB and 300 KB give [2, 512000].
     */
    private var cacheTotals: LongArray? = null
    /**
     * While true, loadCacheAsync starts no scan, scanCache publishes nothing and auto-clear is
     * skipped.
     */
    var scanned: Boolean = false
        private set
    /**
     * Keeps the usage-access prompt from being added more than once, and tells a later permitted
     * scan that the prompt must be removed.
     */
    private var permissionRequested: Boolean = false
    /**
     * Set for the length of scanCache so onStart does not start a second scan thread while one is
     * running.
     */
    private var scanning: Boolean = false
    /**
     * Holds the result of the last clean request; while false, the scan thread exits without
     * scanning.
     */
    var scanAllowed:Boolean=true
        private set

    var cacheItems: MutableList<TaskManager.TaskItem> = ArrayList()
        private set

    override fun onStart() {
        super.onStart()
        // onStart runs again when the user comes back from the usage-access settings, so the scan
        // is retried once access is granted.
        if (!scanning)
            loadCacheAsync()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills the companion's lateinit field; any companion call before this throws.
        cachePrefs = activity!!.getSharedPreferences("cachelist", Context.MODE_PRIVATE)
        autoClear = arguments!!.getBoolean("isAutoClear")
        taskManager = TaskManager.createInstance(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        layout = inflater.inflate(R.layout.zzz_task_main, container, false) as RelativeLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        buttonBar = layout.findViewById(R.id.buttonBar)
        buttonBar.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_buttonbar))

        this.inflater = LayoutInflater.from(activity)
        packageManager = activity!!.packageManager
        appResources = resources
        gridView = layout.findViewById(R.id.gridView)
        textView = layout.findViewById(R.id.textView1)
        progressBar = layout.findViewById(R.id.progressBar)
        adapter = CacheAdapter(activity!!)
        gridView.adapter = adapter

        // A tap flips the cell's checkbox; only a tap on position 0 also invalidates the adapter,
        // which rebuilds every cell view.
        gridView.setOnItemClickListener { _, _, i, _ ->

            val taskItem = adapter.getItem(i) as TaskManager.TaskItem;
            taskItem.checkBox!!.isChecked = !taskItem.checkBox!!.isChecked
            if (i == 0)
                adapter.notifyDataSetInvalidated()
        }

        // The button's label doubles as its state: while it reads "check all", a press checks
        // every item and swaps the label.
        val checkall=layout.findViewById<Button>(R.id.button3);
        checkall.text=getString(R.string.checkall)
        checkall.setOnClickListener {
            if (checkall.text.equals(getString(R.string.checkall))) {
                checkall.text = getString(R.string.uncheckall)
                adapter.setAllChecked(true)
            } else {
                adapter.setAllChecked(false)
                checkall.text = getString(R.string.checkall)
            }

        }
        layout.findViewById<Button>(R.id.button2).setOnClickListener {
            val popup=PopupMenu(activity,it);
            popup.menuInflater.inflate(R.menu.cache_s,popup.menu)
            // Only stored values 0 and 1 get a checked menu entry, chosen by index.
            var sort=cachePrefs!!.getInt("cacheSort",0)
            if(sort<2)
                popup.menu.getItem(sort).isChecked=true;
            popup.setOnMenuItemClickListener{ item->
                cachePrefs.edit().putInt("cacheSort",item.order).commit();
                try {
                    if (cachePrefs.getInt("cacheSort", 0) == 0) {
                        if (cacheItems.size > 1)
                            cacheItems.sortWith(Comparator { lhs, rhs -> compareValues(lhs.label,rhs.label) })
                    } else {
                        if (cacheItems!!.size > 1)
                            // Comparing rhs before lhs gives descending order, so sizes of 5 MB, 1
                            // MB and 3 MB end up as 5, 3, 1.
                            cacheItems.sortWith(Comparator { lhs, rhs -> compareValues(rhs.size,lhs.size) })
                    }
                    adapter.replaceItems(cacheItems);
                    // An empty list hides the grid and shows the text view in its place.
                    if (cacheItems!!.size == 0) {
                        gridView.visibility = View.GONE; textView.visibility = View.VISIBLE
                    } else {
                        gridView.visibility = View.VISIBLE; textView.visibility = View.GONE
                    }
                } catch (e: Exception) {
                }
               true
            };
            popup.show()

        }
        button = layout.findViewById(R.id.button1)
        button.setOnClickListener {
            // Acts only while the progress bar is hidden, that is, when no scan is running.
            if(progressBar.visibility==View.GONE) {
                val list = ArrayList<TaskManager.TaskItem>()
                val count = adapter.getCount()
                for(i in (0..count-1)) {
                    val item = adapter.getItem(i) as TaskManager.TaskItem;
                    // Only items whose isEnabled flag is set are handed over for clearing.
                    if(item.isEnabled)
                        list.add(item);
                }
                scanAllowed=taskManager.killSelectedTask(activity!!, list, TaskManager.TYPE_CACHE, false);
                if(scanAllowed)
                    // The clear time recorded here makes scans within the next hour skip the
                    // package loop.
                    cachePrefs!!.edit().putLong("precleartime",System.currentTimeMillis()).commit();
            }
        }

        return layout
    }

    /**
     * Runs on the worker thread started by loadCacheAsync, so every view change is posted with
     * runOnUiThread.
     */
    fun scanCache() {
        scanning = true;
        val appOps=activity!!.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Reading other packages' storage stats needs usage access, so the app op is checked
        // before any query.
        val mode=appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,android.os.Process.myUid(),activity!!.packageName)
        if (mode != AppOpsManager.MODE_ALLOWED) {
            if (!permissionRequested) {
                permissionRequested = true;
                activity!!.runOnUiThread {
                    val usageView = LayoutInflater.from(activity!!).inflate(R.layout.zzz_accessibility_settings_view, null);
                    (usageView.findViewById<TextView>(R.id.textView)).text = activity!!.getString(R.string.permisson_dialogmessage, activity!!.getString(R.string.usagestate_p), activity!!.getString(R.string.app_name))
                    usageView.findViewById<View>(R.id.linearLayout).setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_item_background));
                    // Centers the added prompt inside the root layout while the button bar and
                    // grid are hidden.
                    layout.gravity = Gravity.CENTER;
                    layout.addView(usageView)
                    buttonBar.visibility = View.GONE;
                    gridView.visibility = View.GONE;
                    usageView.findViewById<Button>(R.id.button1).setOnClickListener {
                        // Opens the system usage-access screen; returning calls onStart, which
                        // scans again.
                        activity!!.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                    }
                }
            }
        }
        else {
            // Access was missing on an earlier call, so the prompt view found by its id is removed
            // and the grid and button bar are restored.
            if(permissionRequested)
                activity!!.runOnUiThread {
                    buttonBar.visibility = View.VISIBLE;
                    val linearLayout=layout.findViewById<LinearLayout>(R.id.linearLayout_usage);
                    gridView.visibility = View.VISIBLE;
                    layout.removeView(linearLayout);
                }
            try {
                cacheTotals = LongArray(2);
                val items = ArrayList<TaskManager.TaskItem>()
                // With no stored clear time the default is -1, so the one-hour test below always
                // passes.
                val precleartime = cachePrefs!!.getLong("precleartime", -1)

                // Skip the scan when the cache was cleared within the last hour
                if (System.currentTimeMillis() - precleartime > 60 * 60 * 1000) {

                    val packages = activity!!.packageManager.getInstalledPackages(0)

                    val stats = activity!!.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                    // Packages in this list are never listed, whatever their cache size.
                    val exempted = ArrayList<String>()
                    exempted.add("com.android.vending")
                    exempted.add("com.google.android.gms")

                    for (packageInfo in packages) {
                        // A package whose stats can't be read is skipped.
                        val pkgStats = try { stats.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageInfo.packageName, android.os.Process.myUserHandle()) } catch (e: Exception) { continue }
                        // Only list apps holding more than 100 KB of cache
                        if (!exempted.contains(packageInfo.packageName) && pkgStats.cacheBytes > 100 * 1024) {
                            cacheTotals!![0] = cacheTotals!![0] + 1;
                            cacheTotals!![1] = cacheTotals!![1] + pkgStats.cacheBytes
                            items.add(taskManager.TaskItem(packageInfo.packageName, pkgStats.cacheBytes))
                        }

                    }
                }
                // The list is published only while scanned is false; the sort below follows the
                // same cacheSort rule as the popup menu.
                if (!scanned)
                    activity!!.runOnUiThread {
                        // The scan fills its own list, handed over here so the UI thread alone
                        // touches cacheItems.
                        cacheItems = items
                        try {
                            if (cachePrefs!!.getInt("cacheSort", 0) == 0) {
                                if (cacheItems.size > 1)
                                    cacheItems.sortWith(Comparator { lhs, rhs -> compareValues(lhs.label,rhs.label) })
                            } else {
                                if (cacheItems.size > 1)
                                    cacheItems.sortWith(Comparator { lhs, rhs -> compareValues(rhs.size,lhs.size) })
                            }
                            adapter.replaceItems(cacheItems);
                            if (cacheItems!!.size == 0) {
                                gridView.visibility = View.GONE; textView.visibility = View.VISIBLE
                            } else {
                                gridView.visibility = View.VISIBLE; textView.visibility = View.GONE
                            }
                        } catch (e: Exception) {
                        }
                    }
            } catch (e: Exception) {
                println("-------------   " + e.message);
            }
        }
        // Cleared after either branch so that a later onStart can start another scan.
        scanning = false
    }

    /**
     * Items are held as Any and cast to TaskItem wherever they are read.
     */
    inner class CacheAdapter(context: Context) : ArrayAdapter<Any>(context, android.R.layout.simple_list_item_1) {
        /**
         * Clears the adapter, then adds each item in list order and notifies once, so the grid
         * follows the order of the list given to it.
         */
        fun replaceItems(cache: List<Any>) {
            clear();
            val count = cache.size
            for (i in 0..count - 1)
                add(cache.get(i))
            notifyDataSetChanged()
        }

        fun setAllChecked(checked: Boolean) {
            // On an empty adapter lastIndex is -1, so the loop is skipped but observers are still
            // notified.
            val lastIndex = count - 1
            if (lastIndex >= 0)
                for (i in 0..lastIndex) {
                    (getItem(i) as TaskManager.TaskItem).isEnabled = checked
                }
            notifyDataSetChanged()
        }

        override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
            val taskItem = getItem(index) as TaskManager.TaskItem
            // convertView is ignored, so each cell's view comes from the item's createChildView.
            return taskItem.createChildView()
        }
    }

    fun loadCacheAsync() {
        // Scans only while nothing is listed yet and no scan has been marked done, so a filled
        // list survives later onStart calls.
        if (!scanned && cacheItems!!.size == 0) {
            object : Thread() {
                override fun run() {
                    try {
                        if (scanAllowed) {
                            // The progress bar stays visible for the whole scan, which also blocks
                            // the clean button.
                            activity!!.runOnUiThread { progressBar.visibility = android.view.View.VISIBLE }
                            scanCache();
                            activity!!.runOnUiThread {
                                progressBar.visibility = android.view.View.GONE;
                                // With autoClear set, every scanned item is passed to
                                // killSelectedTask, not only the checked ones.
                                if ((!scanned) && autoClear) {
                                    taskManager.killSelectedTask(activity!!, cacheItems, TaskManager.TYPE_CACHE, false)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }.start()
        }
    }

    companion object {

        /**
         * A single static preferences file shared by all instances; "cacheSort", "precleartime"
         * and per-package boolean marks share its key space.
         */
        lateinit var cachePrefs: SharedPreferences
        fun markPackage(packageName: String) {
            cachePrefs.edit().putBoolean(packageName, true).commit()
        }

        /**
         * A package that was never marked, or was unmarked, reads as false.
         */
        fun isPackageMarked(packageName: String): Boolean {
            return cachePrefs.getBoolean(packageName, false)
        }

        fun unmarkPackage(packageName: String) {
            cachePrefs.edit().remove(packageName).commit()
        }

    }
}
