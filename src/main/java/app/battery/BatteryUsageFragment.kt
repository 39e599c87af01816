/*
 * Lists the apps that have spent time in the foreground since boot, one row each with icon, label
 * and percentage share, in a grid that picks its column count from the screen width.
 * onActivityCreated wires the views and adapter, then refreshProcessList loads usage stats on a
 * new thread into processList and totalUsageTime and posts message 2. The handler then has the
 * adapter resolve each app's label, icon and percentage and swap the progress bar for the grid.
 * Tapping a row opens a popup menu whose choices open the app's details, uninstall it or launch
 * it. onCreateView must have set layout before onActivityCreated runs, because the views are
 * looked up in it.
 */
package app.battery

import android.app.ActivityManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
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

class BatteryUsageFragment : Fragment() {
    private var margin = 0
    /**
     * Inner spacing of every row on all four sides, set to twice the size_3 dimension.
     */
    var padding = 0
    var iconSize = 0
    /**
     * Sum of the kept foreground times in milliseconds plus 1. The loader thread writes it, and
     * loadAppInfo reads it on the handler's thread.
     */
    var totalUsageTime = 0L

    private lateinit var gridView : GridView
    lateinit var progressBar: LinearLayout
    lateinit var layout : LinearLayout

    /**
     * One list reused by every load. It is cleared at the start of each load, and loadUsageStats
     * returns this same object.
     */
    private val usageItems: MutableList<ProcessInfo> = ArrayList()

    /**
     * Assigned on the loader thread and read when message 2 is handled, so it is set before that
     * message is sent.
     */
    lateinit var processList: List<ProcessInfo>
    private lateinit var processAdapter: ProcessAdapter


    lateinit var inflater: LayoutInflater
    private lateinit var resources: Resources
    private lateinit var pm: PackageManager
    private lateinit var activityManager: ActivityManager


    lateinit var sharedPreferences : SharedPreferences


    // 1: loading started, 2: usage list ready, 10: attach the item click listener
    val handler: Handler = object : Handler() {
        override fun handleMessage(m: Message) {
            when (m.what) {
                2 -> {
                    // Holds the lock loadUsageStats takes, so a second refresh cannot change the
                    // list or the total while they are read here.
                    synchronized(this@BatteryUsageFragment) { processAdapter.updateProcessList(processList) }
                    gridView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                1 -> {
                    gridView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                // Attached through a queued message, so the listener is set only after
                // onActivityCreated has returned and the looper reaches it.
                10 -> gridView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long -> showPopupMenu(parent, view, position, id) }
            }
        }

        private fun showPopupMenu(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The !! assumes the adapter holds no null entries at this position.
            val processInfo = processAdapter.getItem(position)
            val popupMenu = PopupMenu(activity, view)
            val menu = popupMenu.menu
            // The item ids 0 to 3 given here are the ones onPopupMenuItemClick switches on.
            menu.add(0, 0, 0, R.string.kill)
            menu.add(0, 1, 0, R.string.switchto)
            menu.add(0, 2, 0, R.string.uninstall_uninstall)
            menu.add(0, 3, 0, R.string.file_details_attr)
            popupMenu.setOnMenuItemClickListener { item: MenuItem -> onPopupMenuItemClick(processInfo!!,item) }
            popupMenu.show()
        }

        private fun onPopupMenuItemClick(processInfo: ProcessInfo, item: MenuItem): Boolean {
            // Ids 0 and 3 both open the app's details screen. The method returns true for every
            // id, marking the click as handled.
            when (item.itemId) {
                0 -> ThemeUtils.showAppDetails(activity,processInfo.packageName)
                3 -> ThemeUtils.showAppDetails(activity,processInfo.packageName)
                2 -> ThemeUtils.uninstallApp(activity,processInfo.packageName)
                1 -> switchTo(processInfo.packageName)
            }
            return true
        }
    }


    private fun onRefreshClick(view: View) {
        refreshProcessList()
    }

    private fun onPowerSettingsClick(view: View) {
        startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
    }

    /**
     * getView builds its own row and does not call the superclass. So the simple_list_item_1
     * layout passed here is never inflated, and convertView is never reused.
     */
    inner class ProcessAdapter(context: Context) : ArrayAdapter<ProcessInfo?>(context, android.R.layout.simple_list_item_1) {
        private var showWidget = false
        private var showService = false
        private var showLauncher = false
        private var showMain = false
        /**
         * Each flag defaults to true when its key has not been stored.
         */
        fun loadDisplayFlags() {
            showWidget = sharedPreferences.getBoolean("showWidget", true)
            showService = sharedPreferences.getBoolean("showService", true)
            showLauncher = sharedPreferences.getBoolean("showLuncher", true)
            showMain = sharedPreferences.getBoolean("showMain", true)
        }

        /**
         * loadAppInfo must run on every item before the rows are drawn. ProcessItemView reads
         * power, a lateinit field that is only set there.
         */
        fun updateProcessList(processList: List<ProcessInfo?>) {
            clear()
            for (processInfo in processList) {
                // A null entry throws here, before anything is added back to the adapter.
                processInfo!!.loadAppInfo()
            }
            addAll(processList)
            notifyDataSetChanged()
        }

        public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val processInfo = getItem(position)
            return processInfo!!.createView(activity!!)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        resources = getResources()
        pm = activity!!.packageManager
        inflater = LayoutInflater.from(activity)

        sharedPreferences = activity!!.getSharedPreferences(activity!!.packageName, Context.MODE_PRIVATE)

        margin = resources.getDimension(R.dimen.size_5).toInt()
        iconSize = resources.getDimensionPixelSize(R.dimen.size_38)

        padding = resources.getDimensionPixelSize(R.dimen.size_3) * 2

        progressBar = layout.findViewById(R.id.progressBar)
        gridView = layout.findViewById(R.id.listView1)

        layout.findViewById<Button>(R.id.button2).setOnClickListener { view: View -> onRefreshClick(view) }
        layout.findViewById<Button>(R.id.button1).setOnClickListener { view: View -> onPowerSettingsClick(view) }

        processAdapter = ProcessAdapter(activity!!)

        // Integer division, so a 1080 px wide screen gives 3 columns and anything under 350 px
        // gives 0, which the next line raises to 1.
        val cols =FormatUtils.getScreenWidth(activity) / 350

        gridView.setNumColumns(if (cols < 1) 1 else cols)

        gridView.adapter = processAdapter


        activityManager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        handler.sendEmptyMessage(10)

        processAdapter.loadDisplayFlags()

        refreshProcessList()
    }

    /**
     * Nothing happens for this app's own package or for a package with no launch intent. A null
     * name throws inside the try, and the catch turns that into the failure toast.
     */
    private fun switchTo(packageName: String?) {
        if (packageName != activity!!.packageName) {
            try {
                val intent = pm.getLaunchIntentForPackage(packageName!!)
                if (intent != null) {
                    startActivity(intent)
                }
            } catch (e: Exception) {
                Toast.makeText(activity, getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun refreshProcessList() {
        // Message 1 is queued before the thread starts. The thread's message 2 is sent later, so
        // it is handled after 1 and the grid ends up visible.
        handler.sendEmptyMessage(1)

        object : Thread() {
            override fun run() {
                processList = loadUsageStats()
                handler.sendEmptyMessage(2)
            }
        }.start()
    }

    // Synchronized, so refreshes tapped in quick succession fill the list and the total one at a time.
    @Synchronized
    fun loadUsageStats(): List<ProcessInfo> {
        usageItems.clear()
        // Packages already counted in this load. It is checked with a linear contains.
        val added: MutableList<String> = ArrayList()

        // The screen may be gone by the time this thread runs; then there is nothing to load.
        val usageStatsManager = (activity ?: return usageItems).getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        // The window goes back by the time since boot, deep sleep included.
        val beginTime = endTime - SystemClock.elapsedRealtime()

        totalUsageTime = 1

        // INTERVAL_BEST can return several buckets for the same package. Sorting them by
        // descending foreground time makes the first one met per package the largest. For example,
        // buckets of 500 ms and 300 ms for one app count only the 500 ms.
        val stats: MutableList<UsageStats> = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, endTime)
        if (stats.size > 1) {
            stats.sortWith(UsageTimeComparator())
        }
        for (usageStats in stats) {
            // Entries with no foreground time are dropped, so apps that only ran in the background
            // get no row.
            if (!added.contains(usageStats.packageName) && usageStats.totalTimeInForeground > 0L) {
                totalUsageTime += usageStats.totalTimeInForeground
                usageItems.add(ProcessInfo(usageStats.totalTimeInForeground ,usageStats.packageName))
                added.add(usageStats.packageName)
            }
        }
        // Each row shows its share of the summed foreground time. For example, apps with
        // 1,800,000 ms and 600,000 ms give a divisor of 1 + 2,400,000 = 2,400,001, so the rows
        // read 75.00% and 25.00%.
        return usageItems
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.batteryuse_main, container, false) as LinearLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity,R.attr.color_background))
        layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(ThemeUtils.getAttrColor(activity,R.attr.color_buttonbar))
        return layout
    }


    /**
     * usageTime is this app's foreground time in milliseconds, and it feeds the percentage in
     * loadAppInfo.
     */
    inner class ProcessInfo(private val usageTime : Long, val packageName: String?) {
        var label: String? = null
            private set
        lateinit var power : String
        var icon: Drawable? = null
            private set

        fun createView(context: Context): View {
            return ProcessItemView(context)
        }

        fun loadAppInfo() {
            // The null check makes the lookup run once per object. label and power are set only on
            // that first call.
            if (label == null) {
                try {
                    val appInfo = pm.getApplicationInfo(packageName!!, PackageManager.GET_ACTIVITIES)
                    icon = appInfo.loadIcon(pm)
                    label = appInfo.loadLabel(pm).toString()
                } catch (ignored: Exception) {
                }
                // If the package lookup throws, icon stays null and the row shows an empty image
                // with this fallback label.
                if (label == null) {
                    label = "Unkown"
                }
                // Percentage of the total. It is computed once, on the main thread, and
                // needs totalUsageTime to be complete already.
                power  = String.format("%.2f", usageTime.times(100.0).div(totalUsageTime)) + "%"
            }
        }

        /**
         * The row is built in code: a square icon of iconSize pixels, the label column, then the
         * percentage at the right.
         */
        inner class ProcessItemView(context: Context) : LinearLayout(context) {
            init {
                orientation = HORIZONTAL
                setPadding(padding, padding, padding, padding)
                setBackgroundColor(ThemeUtils.getAttrColor(context, R.attr.color_item_background))
                gravity = Gravity.CENTER_VERTICAL
                val imageView = ImageView(context)
                imageView.setImageDrawable(icon)
                addView(imageView, iconSize, iconSize)

                val linearLayout = LinearLayout(context)
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.gravity = Gravity.CENTER_VERTICAL
                linearLayout.setPadding(2, 0, 0, 0)

                val label = TextView(context)
                label.textSize = 16f
                label.isSingleLine = true
                label.text = this@ProcessInfo.label
                linearLayout.addView(label)

                // Weight 1 lets the label column take the width the icon and percentage leave
                // over, which pushes the percentage to the row's end.
                addView(linearLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f))

                val percent = TextView(context)

                percent.text = power
                percent.textSize = 16f
                percent.isSingleLine = true
                percent.setPadding(5, 0, 0, 0)

                addView(percent)
            }
        }

    }

    /**
     * The arguments are compared in reverse order, so the sort puts the largest foreground time
     * first.
     */
    class UsageTimeComparator : Comparator<UsageStats> {
        override fun compare(us1: UsageStats, us2: UsageStats): Int {
            return compareValues(us2.totalTimeInForeground, us1.totalTimeInForeground)
        }
    }
}
