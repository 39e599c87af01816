/*
 * Builds a list of recently used, launchable apps and force-stops the ones the user selects by
 * opening each app's Settings details page in turn. collectRecentApps gathers packages from usage
 * stats, and buildTaskItems filters them through ProcessLists into TaskItem rows for the UI.
 * killSelectedTask sets the shared accessibility type and registers a receiver for the "aa_finish"
 * broadcast; each broadcast opens the next package's details page. A Timer watchdog ends the run
 * if broadcasts stop arriving, and showClearResult reports the count and summed size at the end.
 * loadUiIds and resolveResourceIds supply the button ids and texts of the Settings app's force
 * stop controls.
 */
package assistant.cleanassistant

import android.app.Activity
import android.app.AlertDialog
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.brarilor.MainActivity
import com.brarilor.ToolsFramageManager
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils
import com.tools.widget.ClearTask
import com.tools.widget.MyWidget

import lists.ProcessLists
import com.tools.tools.BaseItem

import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * Created only through createInstance, which also keeps the result in the companion's instance
 * field.
 */
class TaskManager private constructor(val context: Context) {
    /**
     * One row for one package: it holds the label, a lazily loaded icon, a size value and a
     * selection flag that the check box views keep in step.
     */
    inner class TaskItem : BaseItem {
        /**
         * The full label of the application
         */
        var label: String? = null
            private set

        var packageName: String? = null
            private set

        /**
         * Stores the icon for an application, or null if not yet loaded.
         */
        private var icon: Bitmap? = null

        /**
         * If not null, this is the reference to the application to load the icon.
         */
        private var appInfo: ApplicationInfo? = null

        /**
         * Size value shown for the item; the length of the APK file when built from an ApplicationInfo.
         */
        var size: Long = 0
            private set

        /**
         * Whether the item was selected when it was created.
         */
        private var preselected: Boolean = false
        var isEnabled: Boolean = false

        var checkBox: CheckBox? = null
            private set

        constructor(packageName: String?, time: Long) : super() {
            this.packageName = packageName
            this.size = time
            try {
                this.appInfo = packageManager.getApplicationInfo(packageName!!, 0)
                this.label = appInfo!!.loadLabel(packageManager).toString()
            } catch (e: PackageManager.NameNotFoundException) {
            }
            if (label == null)
                label = packageName

            // Starts unchecked when CacheFragment has marked the package; createChildView sets and
            // clears that mark as the user toggles the box.
            isEnabled = !CacheFragment.isPackageMarked(packageName ?: "Unkown")
        }

        constructor(appInfo: ApplicationInfo, selected: Boolean) : super() {
            this.appInfo = appInfo
            // Size here is the length of the APK at sourceDir, which killSelectedTask adds to
            // clearedSize for each package it dispatches.
            this.size = File(appInfo.sourceDir).length()
            this.preselected = selected
            this.isEnabled = selected
            this.packageName = appInfo.packageName
            this.label = appInfo.loadLabel(packageManager).toString()
        }

        /**
         * Loads the icon once and caches it; any failure, including a missing appInfo after the
         * other constructor's lookup failed, falls back to the default_icon resource.
         */
        fun getIcon(): Bitmap? {
            if (icon == null) {
                try {
                    icon = FormatUtils.drawableToBitmap(appInfo!!.loadIcon(packageManager), FormatUtils.iconSize(context))
                } catch (e: java.lang.Exception) {
                    icon = BitmapFactory.decodeResource(resources, R.drawable.default_icon)
                }
            }
            return icon
        }

        /**
         * Row for the task list; every call inflates a new view and replaces checkBox with the new
         * one.
         */
        override fun createView(): View {
            val view = inflater.inflate(R.layout.zzz_task_item, null)

            val imageView = view.findViewById(R.id.imageView1) as ImageView
            imageView.setImageBitmap(getIcon())

            val textView = view.findViewById(R.id.textView1) as TextView
            textView.setText(label)

            checkBox = view.findViewById(R.id.checkBox1) as CheckBox

            checkBox!!.setFocusable(false)

            // cannot stop itself
            if (packageName == "assistant.cleanassistant") {
                checkBox!!.setEnabled(false)
            } else {
                checkBox!!.setChecked(isEnabled)
                checkBox!!.setOnCheckedChangeListener { buttonView, isChecked ->
                    isEnabled = isChecked
                    checkBox!!.invalidate()
                }
            }

            // Items built by buildTaskItems always pass selected = true, so this extra text shows
            // only for items made another way.
            if (!preselected) {
                view.findViewById<View>(R.id.textView2).setVisibility(View.VISIBLE);
            }

            return view
        }

        /**
         * Row for the cache list, showing the formatted size in textView3.
         */
        fun createChildView(): View {
            val view = inflater.inflate(R.layout.zzz_trash_child_item, null)
            view.setBackgroundColor(ThemeUtils.getAttrColor(context, R.attr.color_item_background))
            val imageView = view.findViewById(R.id.imageView1) as ImageView
            imageView.setImageBitmap(getIcon())

            val textView = view.findViewById(R.id.textView1) as TextView
            textView.setText(label)

            (view.findViewById(R.id.textView2) as TextView).setVisibility(View.GONE)
            (view.findViewById(R.id.textView3) as TextView).setText(
                FormatUtils.formatSize(size)
            )

            checkBox = view.findViewById(R.id.checkBox1) as CheckBox
            checkBox!!.setFocusable(false)
            checkBox!!.setChecked(isEnabled)
            checkBox!!.setOnCheckedChangeListener { buttonView, isChecked ->
                isEnabled = isChecked
                checkBox!!.invalidate()
                // Unchecking marks the package so that a later TaskItem built from a package name
                // starts disabled; checking removes the mark.
                if (!isEnabled) {
                    CacheFragment.markPackage(packageName!!)
                } else {
                    CacheFragment.unmarkPackage(packageName!!)
                }
            }

            return view
        }
    }

    /**
     * Set once the list is empty and the final Settings page has been opened; the next broadcast
     * then ends the run.
     */
    var isExitRequested = false

    /**
     * Number of packages whose details page was opened during the current run, not a count of
     * confirmed stops.
     */
    var clearedCount = 0
    var clearedSize: Long = 0
    /**
     * True until the first "aa_finish" broadcast of a run arrives; that first broadcast comes from
     * killSelectedTask itself.
     */
    var isMonitoring = true
    /**
     * Time of the last broadcast handled; the watchdog compares against it to detect a stalled
     * run.
     */
    var startTime: Long = 0
    /**
     * The watchdog fires at this period and gives up after three periods, that is 12000 ms,
     * without a broadcast.
     */
    val pollInterval = 4000 // in milliseconds

    val packageManager = context.packageManager
    val resources = context.resources
    val inflater = LayoutInflater.from(context)


    /**
     * 获取最近使用的app列表
     */
    private fun getRecentApps(): ArrayList<Pair<Long, String>> {
        return collectRecentApps(packageManager)
    }


    /**
     * 显示结果
     * @param mContext
     * @param type
     * @param isFragment
     */
    fun showClearResult(mContext: Activity, type: Int, isFragment: Boolean) {
        // Does nothing unless at least one package was processed.
        println("showClearResult: $clearedCount")
        if (clearedCount > 0) {
            val msgClear = FormatUtils.formatSize(clearedSize)
            println(type)
            // For the task type the home screen widget is told to refresh before the result dialog
            // is shown.
            if (type == TYPE_TASK) {

                val intent =
                    Intent(MyWidget.action).setComponent(ComponentName(mContext, MyWidget::class.java))
                mContext.sendBroadcast(intent)

                // The cast requires the host activity to be a ClearTask; if the cast or the dialog
                // fails, the toast below shows the same figures instead.
                try {
                    (mContext as ClearTask).dialog = AlertDialog.Builder(mContext)
                        .setTitle(R.string.booster)
                        .setMessage(
                            "\n" + mContext.getString(
                                R.string.status_clear_ram,
                                clearedCount.toString() + "\n",
                                "$msgClear\n"
                            )
                        )
                        .setOnCancelListener { mContext.finish() }
                        .setPositiveButton(
                            android.R.string.ok
                        ) { dialog, which -> mContext.finish() }
                        .setNegativeButton(
                            R.string.settings_autoignore
                        ) { dialog, which ->
                            val intent: Intent = Intent(
                                mContext, ToolsFramageManager::class.java
                            )
                            intent.putExtra("fragmentId", R.string.ignorelist_title)
                            mContext.startActivity(intent)
                            mContext.finish()
                        }
                        .show()
                } catch (e: Exception) {
                    Toast.makeText(mContext, mContext.getString(R.string.status_clear_ram, clearedCount.toString(), msgClear), Toast.LENGTH_LONG).show()
                }
            } else if (type == TYPE_CACHE) {
                // Cache results are shown as a toast posted to the UI thread, and the activity
                // finishes right away.
                println("CLEARCACHE-----------------------")
                mContext.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext.getString(R.string.status_cachecount, clearedCount.toString(), msgClear),
                        Toast.LENGTH_LONG
                    ).show()
                }
                mContext.finish()
            }
        }
    }

    /**
     * 收集最近使用的App信息
     * @param pm
     * @return
     */
    fun collectRecentApps(pm: PackageManager): ArrayList<Pair<Long, String>> {
        // Holds, per package, the time it was last force-stopped; it is written by the receiver in
        // killSelectedTask.
        val prefs = context.getSharedPreferences("e_usm", Context.MODE_PRIVATE)
        val appsList: List<PackageInfo> = pm.getInstalledPackages(0)
        val ignored = IgnoreFragment.loadIgnored(
            context
        )
        val launchablePackages: MutableList<String> =
            ArrayList()
        for (info in appsList) {
            // Packages in the ignore list and packages already taken are skipped.
            if (ignored.contains(info.packageName)) continue
            if (launchablePackages.contains(info.packageName)) continue
            if (pm.getLaunchIntentForPackage(info.packageName!!) != null) {
                // Only apps with a launch intent that are not already in the stopped state
                // qualify.
                if (info.applicationInfo.flags and ApplicationInfo.FLAG_STOPPED != 0) {
                    continue
                }
                launchablePackages.add(info.packageName)
            }
        }
        // Sorting does not affect the result order, which follows the usage stats below.
        launchablePackages.sort()
        val recentApps = ArrayList<Pair<Long, String>>()
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // The window runs from device boot (current time minus elapsed realtime) to now.
        val usageStatsList = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            System.currentTimeMillis() - SystemClock.elapsedRealtime(),
            System.currentTimeMillis()
        )
        // UsageTimeComparator puts the longest foreground time first, so recentApps comes out in
        // that order.
        if (usageStatsList.size > 1) usageStatsList.sortWith(UsageTimeComparator())
        for (usageStat in usageStatsList) {
            if (launchablePackages.contains(usageStat.packageName)) {

                // An app is listed only if it was used after its last recorded stop; with no
                // record the default -1 always passes. Example: stored 1000 and lastTimeUsed 900
                // means the app was not reopened, so it is skipped.
                if (prefs.getLong(usageStat.packageName, -1) < usageStat.lastTimeUsed) recentApps.add(
                    Pair(
                        usageStat.totalTimeInForeground, usageStat.packageName
                    )
                )
                else {
                    val msg: String =
                        usageStat.packageName + "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"
                    println(msg)
                }
                // Removing the package means only its first (longest foreground) stats entry is
                // considered, even if the query returns several.
                launchablePackages.remove(usageStat.packageName)
            }
        }
        return recentApps
    }

    /**
     * 收集可以杀死的进程信息
     * @return
     */
    fun buildTaskItems(): List<TaskItem> {
        val result: MutableList<TaskItem> =
            ArrayList()

        val list: ArrayList<Pair<Long, String>> =
            getRecentApps()

        // ProcessLists is loaded lazily on first use.
        if (ProcessLists.systemApps == null) {
            ProcessLists.load(context)
        }

        var appInfo: ApplicationInfo?
        var addme: Boolean
        for (info in list) {
            appInfo = null
            try {
                appInfo = packageManager.getApplicationInfo(info.second, PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
            }
            if (appInfo == null) continue
            addme = true

            // Excludes this app itself, widget packages that are also in keepAlivePackages, system
            // apps and launchers.
            if (info.second == context.packageName) {
                addme = false
            } else if ((ProcessLists.widgetLabels!!.containsKey(info.second) && (ProcessLists.keepAlivePackages!!.contains(info.second)))) {
                addme = false
            } else if (ProcessLists.systemApps!!.contains(info.second)) {
                addme = false
            } else if (ProcessLists.launcherPackages!!.contains(info.second)) {
                addme = false
            }

            if (addme && info.second != context.packageName) {
                result.add(TaskItem(appInfo, addme))
            }
        }
        return result
    }


    /**
     * 进行清理的过程
     * 使用广播机制
     * @param mContext
     * @param items
     * @param type
     * @param isFragment
     * @return
     */
    fun killSelectedTask(mContext: Activity, items: MutableList<TaskItem>, type: Int, isFragment: Boolean): Boolean {
        // Without the accessibility service enabled, a dialog is shown and nothing is stopped.
        if (!ensureAccessibilityEnabled(mContext, isFragment)) return false

        val mItems: MutableList<TaskItem> = items

        if (mItems.size == 0) {
            if (type == TYPE_TASK)
                Toast.makeText(mContext, R.string.task_noapps, Toast.LENGTH_SHORT).show()
            else if (type == TYPE_CACHE)
                Toast.makeText(mContext, R.string.cache_noapps, Toast.LENGTH_SHORT).show()
            if (!isFragment) mContext.finish()
            return true
        }

        // Walks backwards so that removing an entry does not shift the entries still to be
        // visited; note that this changes the caller's list.
        for (i in mItems.size - 1 downTo 0) {
            val item = mItems[i]
            if (item.packageName!!.contains("com.android.settings")) mItems.remove(item)
        }

        // Resets the counters and flags so that a second run on the shared instance starts fresh.
        val timer = Timer()
        isMonitoring = true
        isExitRequested = false
        clearedCount = 0
        clearedSize = 0

        // Package and size of the page opened last, kept across broadcasts so the next one can
        // record its stop time.
        var clearSize: Long = 0
        var clearPkg: String? = null
        // Each broadcast advances the run one step: open the next package, then open the Settings
        // app's own page once, then finish.
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, broadcast: Intent) {
                // The first broadcast only clears the flag; later ones check whether the previous
                // package was handled.
                if (isMonitoring)
                    isMonitoring = false
                else {
                    // An "isEnable" extra of false, on a task run, records the current time for
                    // the previous package, which collectRecentApps then uses to hide it until it
                    // is used again.
                    if (!broadcast.getBooleanExtra("isEnable", true)) {
                        if (type == TYPE_TASK)
                            mContext.getSharedPreferences("e_usm", Context.MODE_PRIVATE).edit().putLong(clearPkg, System.currentTimeMillis()).commit()
                    }
                }

                startTime = System.currentTimeMillis()

                // Takes the head of the list, counts it as cleared and opens its app details page
                // in Settings.
                if (mItems.size > 0) {
                    clearSize = mItems[0].size
                    clearPkg = mItems[0].packageName
                    clearedSize += clearSize
                    clearedCount++

                    mItems.removeAt(0)
                    val packageURI = Uri.parse("package:${clearPkg!!}")
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                    // On API levels above 29 the page opens in a new task that is kept out of
                    // recents.
                    if (Build.VERSION.SDK_INT > 29) intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                    intent.setClassName(
                        "com.android.settings", "com.android.settings.applications.InstalledAppDetails"
                    )
                    mContext.startActivity(intent)
                } else if (!isExitRequested) {
                    // The list is empty: the type is switched to TYPE_TASK and the Settings app's
                    // own details page is opened once to close the run.
                    isExitRequested = true
                    setAccessibilityType(mContext, TYPE_TASK)
                    println("exit")

                    // hapens when done
                    val packageURI = Uri.parse("package:com.android.settings")
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                    if (Build.VERSION.SDK_INT > 29) intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                    intent.setClassName(
                        "com.android.settings", "com.android.settings.applications.InstalledAppDetails"
                    )
                    mContext.startActivity(intent)
                } else {
                    // Third state: stop the watchdog, drop this receiver, report the results and
                    // clear the accessibility type three seconds later on a worker thread.
                    println("finish")
                    timer.cancel()
                    try {
                        context.unregisterReceiver(this)
                    } catch (ex: Exception) {
                    }
                    showClearResult(mContext, type, isFragment)

                    Thread {
                        try {
                            Thread.sleep(3000)
                            println("setAccessibilityType")
                            setAccessibilityType(mContext, -1)
                        } catch (e: Exception) {
                        }
                    }.start()
                }
            }
        }
        // From API level 33 the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= 33)
            mContext
                .registerReceiver(

                receiver, IntentFilter("aa_finish"),
                Context.RECEIVER_NOT_EXPORTED
            )
        else
            mContext
                .registerReceiver(
                    receiver,
                    IntentFilter("aa_finish")
                )

        // The type must be stored before the first broadcast, since the first step already opens
        // Settings.
        setAccessibilityType(mContext, type)

        // Sent to this package only; the receiver treats it as the first broadcast and opens the
        // first package.
        mContext.sendBroadcast(Intent("aa_finish").setPackage(mContext.packageName))
        startTime = System.currentTimeMillis()

        // Every pollInterval ms, either shows a "wait" toast or, after three silent periods,
        // clears the type, unregisters, goes to the home screen and ends the process.
        val watchdog: TimerTask = object : TimerTask() {
            override fun run() {
                if (System.currentTimeMillis() - startTime > pollInterval * 3) {
                    println("Exception deal")
                    mContext.runOnUiThread {
                        timer.cancel()
                        setAccessibilityType(mContext, -1)
                        try {
                            mContext.unregisterReceiver(receiver)
                        } catch (ex: Exception) {
                        }
                        if (!isFragment) mContext.finish()
                    }
                    // 回到桌面
                    val intent: Intent = Intent(Intent.ACTION_MAIN)
                    intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                    intent.addCategory(Intent.CATEGORY_HOME)
                    mContext.startActivity(intent)
                    mContext.finish()
                    // Posted behind the cleanup above, so the run is reset before the process ends.
                    mContext.runOnUiThread { System.exit(0) }
                } else {
                    mContext.runOnUiThread { Toast.makeText(mContext, R.string.wait, Toast.LENGTH_LONG).show() }
                }
            }
        }
        // The first check runs after one period, then repeats at the same period.
        timer.schedule(watchdog, pollInterval.toLong(), pollInterval.toLong())
        return true
    }

    companion object {
        /**
         * Passed as the type to showClearResult and killSelectedTask and stored by
         * setAccessibilityType; -1 there means no run is active.
         */
        val TYPE_CACHE = 0
        val TYPE_TASK = 1

        /**
         * Holds the latest object from createInstance and is replaced on each call.
         */
        var instance: TaskManager? = null

        /**
         * Reads the current run type from shared preferences, or -1 when none was stored.
         */
        fun getAccessibilityType(context: Context): Int {
            return  context.getSharedPreferences("acs_type", Context.MODE_MULTI_PROCESS).getInt("tas_type", -1)
        }

        /**
         * Written with commit so the value is saved before the method returns; MODE_MULTI_PROCESS
         * lets other processes of the app read it.
         */
        fun setAccessibilityType(context: Context, taskType: Int) {
            context.getSharedPreferences("acs_type", Context.MODE_MULTI_PROCESS).edit().putInt("tas_type", taskType).commit()
        }


        /**
         * Cache for loadUiIds, built on the first call and reused after it.
         */
        var accessibilityIds: Array<Array<String>>? = null


        /**
         * Builds the lists of button ids and labels used to find the force stop controls of the settings app.
         */
        fun loadUiIds(context: Context): Array<Array<String>> {
            // Row 0 lists the confirm dialog controls and row 1 the force stop button; the fixed
            // ids at the start of each row stay, and the key positions are overwritten below.
            if (accessibilityIds == null) {
                // view ids are used as they are, the other entries are string keys resolved from the settings app

                accessibilityIds = arrayOf(
                    arrayOf(
                        "com.htc:id/button1",  //HTC
                        "android:id/button1",
                        "dlg_ok",


                        "com.android.settings:id/button1", "dlg_ok",

                        "force_stop", "common_force_stop",
                        "finish_application"
                    ),
                    arrayOf("com.android.settings:id/force_stop_button",
                        "force_stop", "common_force_stop",
                        "finish_application", "com.android.settings:id/button3"
                    )
                )

                // Positions 4 to 7 of row 0 become the Settings texts for dlg_ok, force_stop,
                // common_force_stop and finish_application; position 8 keeps the raw key.
                val confirmTexts = resolveResourceIds(context, arrayOf(

                    arrayOf<String>("dlg_ok",
                        "force_stop", "common_force_stop",
                        "finish_application"
                    )
                ))

                accessibilityIds!![0][4] = confirmTexts[0][0]
                accessibilityIds!![0][5] = confirmTexts[0][1]
                accessibilityIds!![0][6] = confirmTexts[0][2]
                accessibilityIds!![0][7] = confirmTexts[0][3]



                // On API level 32 the Settings button1 id and the resolved force_stop text are
                // blanked in row 0.
                if (Build.VERSION.SDK_INT == 32) {
                    accessibilityIds!![0][3] = ""
                    accessibilityIds!![0][5] = ""
                }



                // Positions 1 to 3 of row 1 become the resolved force stop texts; positions 0 and
                // 4 keep their view ids.
                val forceStopTexts = resolveResourceIds(context, arrayOf(

                    arrayOf<String>("force_stop", "common_force_stop",
                        "finish_application"
                    )
                ))

                accessibilityIds!![1][1] = forceStopTexts[0][0]
                accessibilityIds!![1][2] = forceStopTexts[0][1]
                accessibilityIds!![1][3] = forceStopTexts[0][2]
            }
            return accessibilityIds!!
        }


        /**
         * resolve a given list of ids to its actual value according to the resources of the settings app
         * @param ids view ids or string keys of the settings app
         * @return view ids unchanged, string keys replaced by their text, empty where not found
         */
        fun resolveResourceIds(context: Context, ids: Array<Array<String>>): Array<Array<String>> {
            // Rows start as four empty strings, so if the Settings app cannot be loaded every
            // entry the callers read is empty.
            val result = Array<Array<String>>(ids.size) { Array<String>(4) { "" } }

            try {
                val pMgr = context.packageManager
                val res = pMgr.getResourcesForApplication("com.android.settings")

                for (i in ids.indices) {
                    val row = ids[i]
                    result[i] = Array<String>(row.size) { "" }
                    for (j in row.indices) {
                        val id = row[j]
                        // An entry such as "com.android.settings:id/button1" is copied unchanged;
                        // any other entry is looked up as a string resource of the Settings app.
                        if (id.contains(":id/")) {
                            result[i][j] = id
                        } else {
                            // getIdentifier returns 0 when the key is missing, and the entry then
                            // stays empty.
                            val resId = res.getIdentifier(id, "string", "com.android.settings")
                            if (resId != 0) {
                                result[i][j] = pMgr.getText("com.android.settings", resId, null) as String
                            }
                        }
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return result
        }

        fun ensureAccessibilityEnabled(mContext: Activity, isFragment: Boolean): Boolean {
            // Stays 0 if the setting cannot be read, which leads to the dialog.
            var accessibilityEnabled = 0
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                    mContext
                        .applicationContext.contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED
                )
            } catch (e: Settings.SettingNotFoundException) {
                println("JJ: " + e.localizedMessage)
            }

            if (accessibilityEnabled == 1) {
                val settingValue = Settings.Secure.getString(
                    mContext
                        .applicationContext.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
                // The enabled services are stored as one colon-separated string; the match against
                // "package/canonical class name" ignores case.
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue)
                    while (mStringColonSplitter.hasNext()) {
                        val accessibilityService = mStringColonSplitter.next()
                        if (accessibilityService.equals(
                                mContext.packageName + "/" + MyAccessibilityService::class.java
                                    .canonicalName, true
                            )
                        ) {
                            return true
                        }
                    }
                }
            }

            // Not enabled: shows a dialog whose OK button opens the accessibility settings, and
            // returns false.
            val view =
                LayoutInflater.from(mContext)
                    .inflate(R.layout.zzz_accessibility_settings_dialog, null)
            val text =
                mContext.getString(R.string.permisson_accessibility, mContext.getString(R.string.app_name))
            val content: TextView = view.findViewById(R.id.textView)
            content.text = text
            val dialog: AlertDialog = AlertDialog.Builder(mContext)
                .setView(view)
                .setNegativeButton(
                    android.R.string.cancel
                ) { dialog, which -> }
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog, which -> mContext.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                .show()

            // The dialog is stored in MainActivity when isFragment is true and in
            // ToolsFramageManager otherwise, so the host activity must be of that type.
            if (isFragment) (mContext as MainActivity).dialog =
                dialog else (mContext as ToolsFramageManager).dialog = dialog
            return false
        }



        /**
         * Each call builds a new manager and replaces the previous instance.
         */
        fun createInstance(context: Context): TaskManager {
            instance = TaskManager(context)
            return instance!!

        }
    }
}
