/*
 * Builds and drives a grid of running apps with their CPU share and package size. createView must
 * run before initialize, which loads ProcessLists and system services, binds the buttons and posts
 * setupGridView to the UI thread. refresh rebuilds the data on a worker thread: applyUserSettings
 * gets recent apps from TaskManager and passes each (cpu time, package) pair to
 * ProcessAdapter.addProcess, which filters them by ProcessLists and the show flags into processes.
 * The list is then sorted and, back on the UI thread, copied into the adapter by refreshList. Each
 * ProcessItem inflates its own row and stores its unchecked state per package in shared
 * preferences, and buttons and a long-press menu act on the listed apps.
 */
package com.brarilor

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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

import assistant.cleanassistant.IgnoreFragment
import assistant.cleanassistant.TaskManager

import com.androidassistant.free.R
import com.mopub.ad.AdControl
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils

import app.usage.UsageAccessChecker
import lists.ProcessLists

import java.io.File
import java.text.Collator
import java.util.Collections
import java.util.Locale

class ProcessListController(val activity: MainActivity) {
    /**
     * Type given to packages found in ProcessLists.systemApps. Items added by the fallback branch
     * of addProcess keep ProcessItem's default type of -1, so they never match this value of 0.
     */
    var typeMain: Int  = 0
    val typeKnownSafe = 10
    val typeUserApp   = 20
    /**
     * Items of typeSelectable or typeSystem are moved to the end by refreshList. For these two
     * types the long-press "kill" action opens app details instead of killing the app.
     */
    val typeSelectable= 22
    val typeHidden    = 23
    val typeSystem    = 30

    private var activityManager: ActivityManager? = null
    private var packageManager: PackageManager? = null
    lateinit var gridView: GridView
    private var iconSize    = 0
    var rowHeight   = 0
    private var itemSpacing = 0

    /**
     * Taken at the start of applyUserSettings and used as the denominator of every item's CPU
     * percentage in loadDetails.
     */
    private var uptimeMillis: Long = 0
    private var cpuLabel: String? = null
    private var memLabel: String? = null
    lateinit var resources: Resources

    lateinit var layout: View
    lateinit var layoutInflater: LayoutInflater
    lateinit var progressBar: LinearLayout
    var refreshing  = false
    lateinit var   handler: Handler
    private var initialized = true

    /**
     * Replaced by a new list on the worker thread at each refresh, then filled by addProcess. The
     * adapter keeps its own copy, built by refreshList, so removing an item from the adapter
     * leaves this list unchanged.
     */
    var processes: MutableList<ProcessItem> = ArrayList()
    private val filteredProcesses: MutableList<ProcessItem> = ArrayList()

    var showWidget  = false
    private var showService = false
    var showLauncher= false
    var showMain    = false


    val adapter = ProcessAdapter(activity)

    /**
     * Both preference fields open the same private file, named after the package. Per-package
     * checked flags therefore share one key space with "processSort" and the show flags.
     */
    val preferences: SharedPreferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
    val itemPreferences: SharedPreferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)

    inner class ProcessAdapter(context: Context) : ArrayAdapter<ProcessItem>(context, android.R.layout.simple_list_item_1) {

        // Sorts one reported package into a category and appends it to processes. Widget, main and
        // launcher packages are added only when their show flag is set. Any other package is added
        // checked. The two listed own packages get a quarter of their CPU time (800 becomes 200)
        // and are checked unless they are the running app. If the package info cannot be loaded,
        // the ProcessItem constructor throws at appInfo!!, the catch here absorbs it, and the
        // package is left out.
        fun addProcess(cpuTime: Long, packageName: String) {
            try {
                if (packageName != "com.androidassistant.paid" && packageName != "com.brarilor") {
                    if (ProcessLists.widgetLabels!!.containsKey(packageName)) {
                        if (showWidget) {
                            val item = ProcessItem(cpuTime, packageName)
                            // A widget package that is also in keepAlivePackages is added as
                            // typeHidden and stays unchecked. Other widget packages become checked
                            // user apps.
                            if (ProcessLists.keepAlivePackages!!.contains(packageName)) {
                                item.type = typeHidden
                            } else {
                                item.type = typeUserApp
                                item.checked = true
                            }
                            item.label = ProcessLists.widgetLabels!![packageName]
                            if (item.appInfo != null) {
                                processes.add(item)
                            }
                        }
                    } else if (ProcessLists.systemApps!!.contains(packageName)) {
                        if (showMain) {
                            val item = ProcessItem(cpuTime, packageName)
                            // Main packages take typeMain as their type, and createView greys out
                            // exactly the items whose type equals typeMain.
                            item.type = typeMain
                            if (item.appInfo != null) {
                                processes.add(item)
                            }
                        }
                    } else if (ProcessLists.launcherPackages!!.contains(packageName)) {
                        if (showLauncher) {
                            val item = ProcessItem(cpuTime, packageName)
                            item.type = typeKnownSafe
                            if (item.appInfo != null) {
                                processes.add(item)
                            }
                        }
                    } else {
                        val item = ProcessItem(cpuTime, packageName)
                        item.checked = true
                        if (item.appInfo != null) {
                            processes.add(item)
                        }
                    }
                }else {
                    val item = ProcessItem(cpuTime / 4L, packageName)
                    if (item.appInfo != null) {
                        processes.add(item)
                    }
                    println(packageName)
                    if (packageName != context.packageName) {
                        item.checked = true
                    }
                }
            } catch (e: Exception) {
            }
        }

        // Sorts processes in place before refreshList copies them. Type 0 sorts by label, 1 by CPU
        // time (descending) and 2 by sizeKb (descending). These numbers match the "processSort"
        // preference.
        fun sortProcesses(sortType: Int) {
            try {
                var comparator: Comparator<ProcessItem>? = null;
                when(sortType) {
                    0 -> {
                        comparator = Comparator { lhs, rhs ->
                            compareByName(lhs, rhs)
                        }
                    }
                    1 -> {
                        comparator = Comparator { lhs, rhs ->
                            compareByCpuTime(lhs, rhs)
                        }
                    }
                    2 -> {
                        comparator = Comparator { lhs, rhs ->
                            compareByMemory(lhs, rhs)
                        }
                    }
                }
                Collections.sort(processes, comparator)
            } catch (e: Exception) {
            }
        }

        private fun compareByName(lhs: ProcessItem, rhs: ProcessItem): Int {
            val collator: Collator = Collator.getInstance()

            // Compares the labels case-insensitively using the default locale's collation. label
            // is non-null here because the constructor falls back to a placeholder.
            return collator.compare(lhs.label!!.lowercase(Locale.getDefault()), rhs.label!!.lowercase(Locale.getDefault()))
        }

        private fun compareByCpuTime(lhs: ProcessItem, rhs: ProcessItem): Int {
            // Descending order: with lhs 500 and rhs 200 this returns -1, so the busier process
            // comes first.
            return if (lhs.cpuTime > rhs.cpuTime) -1 else if (lhs.cpuTime < rhs.cpuTime) 1 else 0
        }

        private fun compareByMemory(lhs: ProcessItem, rhs: ProcessItem): Int {
            // Descending by package file size in KiB, so the largest package comes first.
            return if (lhs.sizeKb > rhs.sizeKb) -1 else if (lhs.sizeKb < rhs.sizeKb) 1 else 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Ignores convertView and builds a new row each time. The icon bitmap is cached in the
            // item, so loading costs are paid only once per item.
            val item = getItem(position)!!
            return item.createView(activity)
        }


        // Selectable and system processes are listed after all others
        fun refreshList() {
            try {
                // The adapter is rebuilt in two passes, which keeps the sorted order inside each
                // group. For example, [A(selectable), B, C(system), D] becomes B, D, A, C.
                clear()
                val list = processes

                val listTmp = ArrayList<ProcessItem>(0)
                for (item in list) {
                    if (item.type != typeSelectable && item.type != typeSystem) {
                        add(item)
                    } else listTmp.add(item)
                }
                for (item in listTmp) {
                    add(item)
                }
                // notifyDataSetInvalidated makes the grid rebuild all rows from the new contents.
                this.notifyDataSetInvalidated()
            } catch (e: Exception) {
            }
        }
    }


    /**
     * Resolves its ApplicationInfo and label when constructed. The icon and the CPU/size text are
     * computed lazily by loadDetails. checkBox points at the checkbox of the row most recently
     * created by createView, which the grid click handler toggles.
     */
    inner class ProcessItem(var cpuTime: Long, val packageName: String?) {
        private var icon: Bitmap? = null
        var appInfo: ApplicationInfo? = null
        var label: String?            = null
        var type          = -1
        var checked       = false
        var checkBox: CheckBox? = null
        var sizeKb        = 0
        lateinit var cpuAndMem: String
        init {
            try {
                appInfo = packageManager!!.getApplicationInfo(packageName!!, PackageManager.GET_ACTIVITIES)
                label = appInfo!!.loadLabel(packageManager!!).toString()
            } catch (e: Exception) {
            }
            if (label == null) {
                label = "Unkown"
            }
            val sourceDir = appInfo!!.sourceDir

            // The size of the file at sourceDir in KiB, using integer division: 5,242,880 bytes
            // gives 5120. The "memory" sort and the row text use this value.
            sizeKb = (File(sourceDir).length() / 1024).toInt()
        }

        fun createView(context: Context): View {
            val view = View.inflate(context, R.layout.item_process, null)
            view.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_item_background))
            // loadDetails runs whenever the bitmap is missing, so cpuAndMem is always set before
            // textView2 reads it below.
            if (icon == null) {
                loadDetails()
            }
            // If converting the icon to a bitmap failed, the drawable is loaded straight from the
            // package manager for this row instead.
            if (icon == null) {
                (view.findViewById<View>(R.id.imageView1) as ImageView)
                    .setImageDrawable(appInfo!!.loadIcon(packageManager))
            } else {
                (view.findViewById<View>(R.id.imageView1) as ImageView)
                    .setImageBitmap(icon)
            }
            val textView1 = view.findViewById<View>(R.id.textView1) as TextView
            textView1.text = label
            val textView2 = view.findViewById<View>(R.id.textView2) as TextView
            textView2.text = cpuAndMem
            if (type == typeMain) {
                textView2.setTextColor(
                    ThemeUtils.getAttrColor(
                        activity,
                        R.attr.color_imagetint_unselected
                    )
                )
                textView1.setTextColor(
                    ThemeUtils.getAttrColor(
                        activity,
                        R.attr.color_imagetint_unselected
                    )
                )
            }
            checkBox = view.findViewById<View>(R.id.checkBox1) as CheckBox
            checkBox!!.isFocusable = false
            checkBox!!.setChecked(checked)
            // Only the unchecked state is saved, as false under the package name. Checking an item
            // removes the key, so the default of true in applyUserSettings applies again after the
            // next refresh.
            checkBox!!.setOnCheckedChangeListener(
                CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                    checked = isChecked
                    checkBox!!.invalidate()
                    if (!checked) {
                        itemPreferences.edit().putBoolean(packageName, false).commit()
                    } else {
                        itemPreferences.edit().remove(
                            packageName
                        ).commit()
                    }
                })
            // The running app cannot be toggled here. The grid click handler and the kill-selected
            // button also skip it.
            if (packageName == activity.packageName) {
                checkBox!!.isEnabled = false
            }

            return view
        }


        fun loadDetails() {
            try {
                // Scales the app icon to rowHeight. Any failure leaves icon null, and createView
                // then falls back to the drawable.
                icon = FormatUtils.drawableToBitmap(
                    appInfo!!.loadIcon(packageManager),
                    rowHeight
                )
            } catch (e: Exception) {
                icon = null
            }
            // The CPU share is shown as a percentage of uptime with two decimals. For example,
            // cpuTime 3000 with uptimeMillis 600000 gives "0.50".
            val cpuPercent = String.format("%.2f", cpuTime * 100.0 / uptimeMillis)
            cpuAndMem = "$cpuLabel$cpuPercent%, $memLabel${FormatUtils.formatSize(sizeKb * 1024L)}"
        }
    }


    /**
     * Reads the show flags that addProcess checks. refresh calls it on the worker thread before
     * collecting processes, so a settings change takes effect on the next refresh.
     */
    fun loadSettings() {
        showWidget = preferences!!
            .getBoolean("showWidget", SettingsActivity.showWidgetDefault)
        showService = preferences!!
            .getBoolean("showService", SettingsActivity.showServiceDefault)
        showLauncher = preferences!!
            .getBoolean("showLuncher", SettingsActivity.showLauncherDefault)
        showMain = preferences!!
            .getBoolean("showMain", SettingsActivity.showMainDefault)
    }

    /**
     * Runs on the UI thread, posted from initialize, so the Handler created below is tied to the
     * main looper. The grid stays hidden until a refresh or message 5 shows it.
     */
    private fun setupGridView() {
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1.0f
        )
        gridView!!.setLayoutParams(layoutParams)

        gridView!!.verticalSpacing = resources.getDimensionPixelSize(R.dimen.size_1)
        gridView!!.horizontalSpacing = resources.getDimensionPixelSize(R.dimen.size_1)
        gridView!!.setBackgroundColor(
            ThemeUtils.getAttrColor(
                activity,
                R.attr.color_background
            )
        )

        // One column per 350 pixels of screen width: 1080 gives 3 columns. Widths under 350 give
        // 0, which is raised to 1.
        var numColumns = FormatUtils.getScreenWidth(activity) / 350
        if (numColumns <= 0) {
            numColumns = 1
        }

        gridView!!.numColumns = numColumns
        gridView!!.visibility = View.GONE
        gridView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = adapter!!.getItem(position)!!
            // Toggling the row's checkbox triggers its listener, which updates checked and the
            // saved preference together.
            if (item.packageName!=activity.packageName) {
                item!!.checkBox!!.isChecked=!item!!.checked
            }
        }
        // Returns true, which consumes the long press so the single-click toggle does not also
        // fire. Menu ids 0 to 4 map to kill, ignore, uninstall, switch to and details.
        gridView!!.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val item: ProcessItem = adapter!!.getItem(position)!!
            println(item!!.packageName.toString())
            val popup = PopupMenu(activity, view)
            val menu = popup.menu
            menu.add(0, 0, 0, R.string.kill)
            menu.add(0, 1, 0, R.string.ignore)
            menu.add(0, 2, 0, R.string.uninstall_uninstall)
            menu.add(0, 3, 0, R.string.switchto)
            menu.add(0, 4, 0, R.string.file_details_attr)

            popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                when (menuItem.itemId) {
                    0 -> {
                        if (item!!.type == typeSelectable || item.type == typeSystem) {
                            ThemeUtils.showAppDetails(
                                activity,
                                item.packageName
                            )
                        } else {
                            // Removing the item from the adapter hides it at once. processes keeps
                            // it until the next refresh replaces that list.
                            activityManager!!.killBackgroundProcesses(item.packageName)
                            activityManager!!.restartPackage(item.packageName)
                            adapter!!.remove(item)
                        }
                        // Killing the running app from its own list closes the activity before its
                        // own background processes are killed.
                        if (item.packageName==activity.packageName) {
                            activity.finish()
                            activityManager!!.killBackgroundProcesses(activity.packageName)
                            activityManager!!.restartPackage(activity.packageName)
                        }
                    }

                    1 -> {
                        // Saves the label and package through IgnoreFragment, then drops the item
                        // from the grid. notifyDataSetChanged redraws the grid without a full
                        // refresh.
                        IgnoreFragment.saveIgnored(
                            activity,
                            item!!.label as String,
                            item.packageName as String
                        )
                        adapter!!.remove(item)
                        adapter!!.notifyDataSetChanged()
                    }

                    2 -> ThemeUtils.uninstallApp(
                        activity,
                        item.packageName
                    )

                    3 -> {
                        if (item!!.packageName != activity.packageName) {
                            try {
                                // Apps without a launch intent, and any exception while starting
                                // one, show the same failure toast.
                                val launchIntent = packageManager!!
                                    .getLaunchIntentForPackage(item.packageName!!)
                                if (launchIntent != null) {
                                    activity.startActivity(launchIntent)
                                } else {
                                    Toast.makeText(
                                        activity, activity.getString(R.string.switchto_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(
                                    activity, activity.getString(R.string.switchto_fail),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    4 -> ThemeUtils.showAppDetails(
                        activity,
                        item.packageName
                    )
                }
                true
            }
            popup.show()
            true
        }
        (layout.findViewById<View>(R.id.linearLayout) as LinearLayout).addView(gridView, 0)

        gridView!!.setAdapter(adapter)
        // Message 1 swaps the grid for the progress bar. Message 5 does the reverse and reloads
        // the adapter from processes.
        handler = object : Handler() {
            override fun handleMessage(m: Message) {
                when (m.what) {
                    1 -> {
                        gridView!!.visibility = View.GONE
                        progressBar!!.visibility = View.VISIBLE
                    }

                    5 -> {
                        gridView!!.visibility = View.VISIBLE
                        progressBar!!.visibility = View.GONE
                        adapter!!.refreshList()
                    }
                }
            }
        }
        if (!initialized) {
            handler!!.sendEmptyMessage(5)
            initialized = true
        }
    }

    /**
     * Checks the menu entry for the saved sort type. Values of 3 or more are skipped so getItem is
     * not called outside the menu's items.
     */
    private fun onSortClick(view: View) {
        AdControl.sendMessage(activity, "processes_sort")
        val popupMenu = PopupMenu(activity, view)
        popupMenu.menuInflater.inflate(R.menu.process_s, popupMenu.menu)
        val sortType = preferences!!.getInt("processSort", 0)
        if (sortType < 3) popupMenu.menu.getItem(sortType).isChecked = true
        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem -> onSortItemSelected(menuItem) }
        popupMenu.show()
    }

    private fun onKillSelectedClick(view: View) {
        AdControl.sendMessage(activity, "processes_killselect")
        val taskManager = TaskManager.createInstance(activity)
        val killTaskList = ArrayList<TaskManager.TaskItem>()
        // Walks the adapter positions from last to first and collects every checked item except
        // the running app. The items are wrapped as TaskManager tasks for one batch kill.
        for (i in adapter!!.count - 1 downTo 0) {
            val item = adapter!!.getItem(i)!!
            if (item.checked && item.packageName != activity.packageName) {
                killTaskList.add(taskManager.TaskItem(item.appInfo!!, true))
            }
        }
        taskManager.killSelectedTask(activity, killTaskList, TaskManager.TYPE_TASK, true)
    }

    /**
     * Shows the progress bar first. refresh hides it again in the work it posts to the UI thread.
     */
    private fun onRefreshClick(view: View) {
        AdControl.sendMessage(activity, "processes_refresh")
        handler!!.sendEmptyMessage(1)
        refresh(false)
    }

    private fun onSortItemSelected(item: MenuItem): Boolean {
        // The chosen menu item's order value is stored as the sort type. The order values in the
        // process_s menu must therefore be 0, 1 and 2 to match sortProcesses.
        preferences!!.edit().putInt("processSort", item.order).commit()
        refresh(false)
        return true
    }

    /**
     * Needs layout, so createView must have run first. The buttons map to kill selected, refresh
     * and sort.
     */
    fun bindButtons() {
        (layout.findViewById<View>(R.id.button1) as Button).setOnClickListener { view: View ->
            onKillSelectedClick(
                view
            )
        }

        (layout.findViewById<View>(R.id.button2) as Button).setOnClickListener { view: View ->
            onRefreshClick(
                view
            )
        }
        (layout.findViewById<View>(R.id.button3) as Button).setOnClickListener { view: View -> this.onSortClick(view) }
    }

    fun initialize() {
        // A non-null activityManager shows that setup has already run, so later calls return here.
        if (activityManager != null) return  // one time
        ProcessLists.load(activity)
        resources = activity.resources
        activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        packageManager = activity.packageManager
        iconSize = resources.getDimension(R.dimen.size_5).toInt()
        rowHeight = resources.getDimensionPixelSize(R.dimen.size_38)
        itemSpacing = resources.getDimensionPixelSize(R.dimen.size_3) * 2
        cpuLabel = resources.getString(R.string.process_cpu) + " "
        memLabel = resources.getString(R.string.process_mem) + " "
        // The grid setup is posted to the UI thread, while bindButtons below runs at once on the
        // calling thread.
        activity.runOnUiThread { this.setupGridView() }

        bindButtons()
    }

    /**
     * Returns at once if a refresh is already running. The work runs on a background thread, and
     * its UI changes are posted back with runOnUiThread.
     */
    fun refresh(firstRun: Boolean) {
        println("refresh")
        // The flag stops overlapping refreshes. It is cleared when the posted UI work has run.
        if (!refreshing) {
            refreshing = true
            val thread = object : Thread() {
                override fun run() {
                    loadSettings()
                    // A new list is created for each refresh, so the previous contents are dropped
                    // before applyUserSettings fills it again.
                    processes = ArrayList()
                    applyUserSettings()
                    val sortType = preferences!!.getInt("processSort", 0)
                    adapter!!.sortProcesses(sortType)
                    activity.runOnUiThread {
                        gridView!!.visibility = View.VISIBLE
                        progressBar!!.visibility = View.GONE
                        adapter!!.refreshList()
                        println(
                            adapter!!.count.toString() + "    " + FormatUtils.getScreenHeight(
                                activity
                            ) / resources.getDimensionPixelSize(
                                R.dimen.size_48
                            )
                        )
                        // Hides the native ad container when the rows would fill the screen. For
                        // example, a 1920-pixel screen with size_48 of 144 gives 13 - 6 = 7, so 7
                        // or more items hide it.
                        if (adapter!!.count >= (FormatUtils.getScreenHeight(
                                activity
                            )
                                    / resources.getDimensionPixelSize(R.dimen.size_48)) - 6
                        ) {
                            layout.findViewById<View>(R.id.nativeAdContainer).visibility =
                                View.GONE
                        }
                        // Cleared only after the adapter is updated on the UI thread, so a refresh
                        // started from the button during this time is ignored.
                        refreshing = false
                    }
                }
            }
            thread.start()
        }
    }


    /**
     * Inflates the root layout and finds the progress bar. The GridView is created here but is
     * only configured and placed at index 0 of linearLayout by setupGridView.
     */
    fun createView(): View {
        layoutInflater = LayoutInflater.from(activity)
        layout = LayoutInflater.from(activity).inflate(R.layout.main_process, null)
        layout.setBackgroundColor(
            ThemeUtils.getAttrColor(
                activity,
                R.attr.color_background
            )
        )
        layout.findViewById<View>(R.id.buttonBar).setBackgroundColor(
            ThemeUtils.getAttrColor(
                activity,
                R.attr.color_buttonbar
            )
        )

        progressBar = layout.findViewById<View>(R.id.progressBar) as LinearLayout
        gridView = android.widget.GridView(activity)
        return layout
    }

    /**
     * Records the uptime first, because every item's CPU percentage is measured against it. Recent
     * apps are collected only when UsageAccessChecker returns true for the layout, and each (cpu
     * time, package) pair goes through addProcess.
     */
    fun applyUserSettings(): List<ProcessItem> {
        uptimeMillis = SystemClock.uptimeMillis()
        if (UsageAccessChecker.refreshUsageAccessView(activity, layout!! as LinearLayout)) {
            val taskManager = TaskManager.createInstance(activity)
            val recentApps = taskManager.collectRecentApps(packageManager!!)
            for (item in recentApps) {
                adapter!!.addProcess(item.first, item.second!!)
            }
            // Applies saved choices: any package stored as false is unchecked, and packages with
            // no key keep the checked state addProcess gave them.
            for (item in processes) {
                if (!itemPreferences!!.getBoolean(item.packageName, true)) {
                    item.checked = false
                }
            }
        }
        return filteredProcesses
    }


}
