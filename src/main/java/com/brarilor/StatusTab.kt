/*
 * Builds and drives the status screen of MainActivity: battery, CPU and RAM readouts, one row per
 * storage volume, and two grids of tool shortcuts. Callers must call inflateView before init,
 * because init and the battery receiver use the layout and battery labels it sets. The first init
 * call measures the screen, binds clicks, reads total memory, starts the refresh loop, registers
 * the battery receiver and fills storage rows and grids from a background thread that posts to the
 * UI thread; later calls only restart the loop.
 */
package com.brarilor

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import assistant.cleanassistant.TaskManager

import com.androidassistant.free.R
import com.mopub.ad.AdControl
import com.tools.tools.CpuItem
import com.tools.tools.FormatUtils
import com.tools.tools.MyGridView
import com.tools.tools.ThemeUtils
import com.tools.tp.SystemInfoFragment
import com.tools.widget.ClearTask

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import kotlin.math.roundToLong

class StatusTab(activity: MainActivity) {

    /**
     * The companion's temperature and voltage are shared by every StatusTab instance; the battery
     * receiver writes them and the unit-toggle clicks read them to redraw a label without waiting
     * for the next broadcast.
     */
    companion object {

        /**
         * Last battery temperature in whole degrees Celsius, after the receiver divides the
         * broadcast's tenths value by ten.
         */
        var temperature: Int = 0
        /**
         * Last battery voltage in millivolts as given by the broadcast, or -10 when the extra is
         * absent.
         */
        var voltage: Int = 0

        /**
         * Wires the battery image to onBatteryClick; init calls it once batteryImageView has been
         * found.
         */
        private fun bindBatteryClick(tab: StatusTab) {

            tab.batteryImageView.setOnClickListener { view ->
                onBatteryClick(tab, view)
            }

        }

        /**
         * Passes the event key to AdControl, then opens the system battery usage summary through
         * the standard POWER_USAGE_SUMMARY action string.
         */
        private fun onBatteryClick(tab: StatusTab, view: View) {
            AdControl.sendMessage(tab.mainActivity, "status_batteryimage")
            val intent = Intent("android.intent.action.POWER_USAGE_SUMMARY")
            tab.mainActivity.startActivity(intent)
        }

        /**
         * Binds onTemClick to the temperature label together with the preferences file that holds
         * the unit choice.
         */
        private fun bindTemClick(tab: StatusTab, preferences: SharedPreferences) {

            tab.batteryTextViewTem.setOnClickListener { view ->
                onTemClick(tab, preferences, view)
            }

        }

        /**
         * Flips the stored "isC" flag and rewrites the temperature label in the new unit from the
         * companion's temperature, so the label changes at once.
         */
        private fun onTemClick(tab: StatusTab, preferences: SharedPreferences, view: View) {
            AdControl.sendMessage(tab.mainActivity, "status_batterytem")
            // The initial true is only the default for getBoolean: with nothing stored the flag
            // reads true, is flipped to false, and the first click switches to Fahrenheit.
            var isC = true
            isC = !preferences.getBoolean("isC", isC)
            // commit writes synchronously, so the receiver's next read of "isC" already sees the
            // new unit.
            preferences.edit().putBoolean("isC", isC).commit()

            // Example: 30 shows as 30°C; in Fahrenheit it becomes 30 × 1.8 + 32 = 86, truncated by
            // toInt, so 86°F.
            if (isC)
                tab.batteryTextViewTem.setText("${temperature}°C")
            else
                tab.batteryTextViewTem.setText("${(temperature * 1.8f + 32).toInt()}°F")
        }

        private fun bindVolClick(tab: StatusTab, preferences: SharedPreferences) {

            tab.batteryTextViewVol.setOnClickListener { view ->
                onVolClick(tab, preferences, view)
            }

        }

        /**
         * Same toggle pattern as onTemClick, using the "isV" key and the companion's voltage.
         */
        private fun onVolClick(tab: StatusTab, preferences: SharedPreferences, view: View) {
            AdControl.sendMessage(tab.mainActivity, "status_batteryvol")
            var isV = true
            isV = !preferences.getBoolean("isV", isV)
            preferences.edit().putBoolean("isV", isV).commit()

            // Example: 4200 mV becomes 4200 / 1000 = 4.2, formatted with one decimal as 4.2V; in
            // the other unit the raw value prints as 4200mV.
            if (isV) {
                val format: NumberFormat = DecimalFormat("####.0")
                tab.batteryTextViewVol.text = "${format.format(voltage / 1000f)}V"
            } else {
                val format: NumberFormat = DecimalFormat("####")
                tab.batteryTextViewVol.text = "${format.format(voltage)}mV"
            }
        }

        /**
         * Shared by the CPU and RAM panels; opens ClearTask with the extra isHome set to true.
         */
        private fun onCpuRamClick(tab: StatusTab, view: View) {
            AdControl.sendMessage(tab.mainActivity, "status_batterycpuorram")
            val intent = Intent(tab.mainActivity, ClearTask::class.java)
            intent.putExtra("isHome", true)
            tab.mainActivity.startActivity(intent)

        }

        /**
         * One listener serves both panels, so a click on either leads to the same screen.
         */
        private fun bindCpuRamClicks(tab: StatusTab, onClickListener: View.OnClickListener) {

            tab.cpuLinearLayout.setOnClickListener(onClickListener)
            tab.ramLinearLayout.setOnClickListener(onClickListener)

        }

        /**
         * Counts the items TaskManager builds for this context and sums their size fields; the
         * result is a two-string array holding the count and the total passed through
         * FormatUtils.formatSize. With no items it holds "0" and the formatted zero.
         */
        fun getTaskSummary(context: Context): Array<String> {
            val taskItems = TaskManager.createInstance(context).buildTaskItems()
            val count = taskItems.size
            var fullSize: Long = 0;
            for (taskItem in taskItems) {
                fullSize += taskItem.size
            }
            return arrayOf(count.toString(), FormatUtils.formatSize(fullSize));
        }

        /**
         * Returns total and usable bytes for the path, in that order; java.io.File reports 0 for
         * both when the path does not exist.
         */
        fun getStorageSpace(path: String): LongArray {
            val file = File(path);
            return longArrayOf(file.totalSpace, file.usableSpace)
        }

        /**
         * Walks each entry under /sys/class/mmc_host/ and returns true at the first one whose type
         * reads "SD". listFiles gives null when the directory is absent, and the safe call then
         * falls through to false.
         */
        fun hasSdCard(): Boolean {
            File("/sys/class/mmc_host/").listFiles()?.forEach{ file ->
                readStorageType(file)?.also {
                    if (it == "SD") {
                        return true
                    }
                }
            }
            return false;
        }

        /**
         * Looks inside one host directory for the first child whose name contains "mmc", reads the
         * first line of its type file, trims it and uppercases it with the default locale, so " sd
         * " becomes "SD". A child whose read throws is skipped and the search goes on; null comes
         * back when nothing was read or dir is not a directory.
         */
        fun readStorageType(dir: File): String? {
            if (dir.isDirectory) {
                dir.listFiles().forEach{ file ->
                    when {
                        file.name.contains("mmc") -> {
                            try {
                                val reader = FileReader(file.path + "/type")
                                // use closes the reader after the single line is read, whether or
                                // not the read succeeds.
                                val s = BufferedReader(reader).use { it.readLine() }.trim { it <= ' ' }.uppercase(Locale.getDefault())
                                return s
                            } catch (e: Exception) {
                                println("Exception")
                            }
                        }
                    }
                }
            }

            return null
        }
    }

    /**
     * The owning activity, used as context, for runOnUiThread and to start every screen this tab
     * opens.
     */
    val mainActivity: MainActivity
    /**
     * Created in the constructor and registered for battery change broadcasts in the first init
     * call.
     */
    lateinit var batteryReceiver: BroadcastReceiver
    lateinit var layout: View
    lateinit var cpuLinearLayout: LinearLayout
    lateinit var ramLinearLayout: LinearLayout
    /**
     * Stays 0 until the first init call sets it, so it doubles as the flag that separates
     * first-time setup from a plain monitor restart.
     */
    private var margin = 0
    lateinit var batteryImageView: ImageView
    lateinit var batteryTextViewVol: TextView
    lateinit var batteryTextViewTem: TextView
    lateinit var cpuTextView: TextView
    lateinit var ramTextView: TextView
    var padding: Int = 0
        private set
    /**
     * Screen width in pixels, halved in landscape; the battery icon, the bars and the storage
     * images are all sized from it.
     */
    var width: Float = 0f
        private set
    var iconSize: Int = 0
        private set
    private var textSize = 0
    lateinit var layoutInflater: LayoutInflater
    /**
     * Both bars are created lazily on the first update and reused by every later one.
     */
    private var ramBar: CpuItem? = null
    private var cpuBar: CpuItem? = null
    /**
     * Total RAM in KB after rounding to whole MB or GB by convertToMemoryUnits; 0 until
     * /proc/meminfo has been read.
     */
    private var totalMemory: Long = 0
    /**
     * Width of each CPU and RAM bar, 28.3% of width.
     */
    private var barWidth: Float = 0f
    lateinit var resources: Resources
    /**
     * Rounded total RAM text such as "4GB", set by convertToMemoryUnits and shown after the used
     * amount in the RAM label.
     */
    private var memoryText = ""
    lateinit var activityManager: ActivityManager
    lateinit var outMemory: ActivityManager.MemoryInfo
    /**
     * Guards startMonitor against a second refresh thread and keeps the running loop alive while
     * true.
     */
    var isRunning = false
    lateinit var activity: Activity
    /**
     * progressBar and status are found in the first init call; populateStorage hides the first and
     * shows the second once rows and grids are built.
     */
    lateinit var progressBar: LinearLayout
    lateinit var status: View

    init {
        mainActivity = activity
        this.activity = activity
        // Reacts only to ACTION_BATTERY_CHANGED: redraws the battery icon from the level and
        // rewrites temperature and voltage in the units chosen by the "isC" and "isV" preferences,
        // both defaulting to Celsius and volts.
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                    var level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                    // Scales an out-of-range level down by tens until it fits 0..100, so 850
                    // becomes 85; a level of 100 or less is used as given.
                    while (level > 100) level /= 10
                    // The extra is in tenths of a degree Celsius; integer division truncates, so
                    // 315 becomes 31.
                    val tem = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10
                    temperature = tem
                    voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -10)
                    // The bitmap is 20% of width; batteryImageView must already be set, which init
                    // does before registering this receiver.
                    batteryImageView.setImageBitmap(
                        FormatUtils.createBatteryBitmap(
                            mainActivity,
                            width * 0.2f,
                            level
                        )
                    )
                    // The same package-named preferences file that the toggle clicks write, so
                    // both paths agree on the unit.
                    val prefs = mainActivity.getSharedPreferences(
                        mainActivity.packageName,
                        Activity.MODE_PRIVATE
                    )
                    if (prefs.getBoolean("isC", true)) {
                        batteryTextViewTem.text = "${tem}°C"
                    } else {
                        batteryTextViewTem.text = "${(tem * 1.8f + 32).toInt()}°F"
                    }

                    if (prefs.getBoolean("isV", true)) {
                        val format: NumberFormat = DecimalFormat("####.0")
                        batteryTextViewVol.text = "${format.format(voltage / 1000f)}V"
                    } else {
                        val format: NumberFormat = DecimalFormat("####")
                        batteryTextViewVol.text = "${format.format(voltage)}mV"
                    }
                }
            }
        }
    }

    /**
     * Must run after inflateView. Only the first call, while margin is still 0, does the full
     * setup; any later call just restarts the refresh loop.
     */
    fun init() {
        resources = mainActivity.resources
        if (margin == 0) {
            val metrics = DisplayMetrics()
            mainActivity.windowManager.defaultDisplay.getMetrics(metrics)
            width = metrics.widthPixels.toFloat()
            // Example: a 1920-pixel-wide landscape screen gives width 960 and barWidth 960 × 0.283
            // = 271.68, which the bar layout params later truncate to 271.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width /= 2f
            }
            barWidth = width * 0.283f
            margin = resources.getDimensionPixelSize(R.dimen.size_15)
            textSize = resources.getDimensionPixelSize(R.dimen.status_textSize)
            padding = resources.getDimension(R.dimen.size_6).toInt()
            iconSize = resources.getDimension(R.dimen.status_imageSize).toInt()
            cpuLinearLayout = layout.findViewById<View>(R.id.linearLayout1) as LinearLayout
            ramLinearLayout = layout.findViewById<View>(R.id.linearLayout2) as LinearLayout
            batteryImageView = layout.findViewById<View>(R.id.imageView3) as ImageView


            var tab = this

            // runOnUiThread runs the block at once when init is already on the UI thread and
            // otherwise posts it, so listeners are attached on the UI thread either way.
            mainActivity.runOnUiThread {
                bindBatteryClick(tab)
            }

            cpuTextView = layout.findViewById<View>(R.id.textView1) as TextView
            ramTextView = layout.findViewById<View>(R.id.textView2) as TextView
            // Assigning flags replaces every other paint flag, which is why anti-aliasing is
            // switched back on right after.
            batteryTextViewTem.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            batteryTextViewTem.paint.isAntiAlias = true
            val prefs = mainActivity.getSharedPreferences(
                mainActivity.packageName,
                Activity.MODE_PRIVATE
            )

            mainActivity.runOnUiThread {
                bindTemClick(tab, prefs)
            }


            batteryTextViewVol.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            batteryTextViewVol.paint.isAntiAlias = true

            mainActivity.runOnUiThread {

                bindVolClick(tab, prefs)
            }

            // A single listener instance is handed to both the CPU and RAM panels.
            var cpuRamListener: View.OnClickListener? = View.OnClickListener { view ->
                onCpuRamClick(tab, view)
            }

            mainActivity.runOnUiThread {

                bindCpuRamClicks(tab, cpuRamListener!!)
            }

            // activityManager and outMemory are reused by every updateRam call and by
            // populateStorage.
            activityManager = mainActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            outMemory = ActivityManager.MemoryInfo()

            try {
                // first line of /proc/meminfo: "MemTotal: <size> kB"
                val readLine = BufferedReader(FileReader("/proc/meminfo")).use { it.readLine() }
                // Splitting on runs of whitespace puts the number at index 1. Example: 3842000 kB
                // × 1024 = 3,934,208,000 bytes, which convertToMemoryUnits turns into 4,000,000 KB
                // and "4GB".
                val split = readLine.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                totalMemory = convertToMemoryUnits(java.lang.Long.parseLong(split[1]) * 1024.0)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The CPU and RAM bars need only the views and memory total found above, so the loop
            // can start before the receiver is registered and before storage rows exist.
            startMonitor()

            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_BATTERY_CHANGED)
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // to the receiver right away and the labels fill without waiting for a change.
            mainActivity.registerReceiver(batteryReceiver, filter)

            progressBar = layout.findViewById<View>(R.id.progressBar) as LinearLayout
            status = layout.findViewById(R.id.nestedScrollView)

            // Runs the storage lookup off the UI thread; all view work it leads to happens in
            // populateStorage, posted back to the UI thread from run.
            object : Thread() {
                // Adds one item_storage row per directory to linearLayout_storage, then builds the
                // clean and tools grids, swaps the progress bar for the content and hands the
                // native ad container to MainActivity. An exception while building rows stops
                // further rows, but the grids and visibility change below still run.
                private fun populateStorage(tab: StatusTab, storageDirs: List<File>) {
                    try {
                        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
                        val parentVertical =
                            tab.layout.findViewById<View>(R.id.linearLayout_storage) as LinearLayout
                        tab.activityManager.getMemoryInfo(tab.outMemory)
                        val availMem = tab.outMemory.availMem / 1024
                        val ids = intArrayOf(R.string.systeminfo_interna, R.string.app2sd_table2)
                        val limit = storageDirs.size
                        var i = 0
                        while (i < limit) {
                            val view = tab.layoutInflater.inflate(R.layout.item_storage, null)
                            // Used bytes are total minus free. Example: 64,000,000,000 total and
                            // 16,000,000,000 free give 48,000,000,000 used, and 48e9 × 100 / 64e9
                            // = 75 percent for the bar bitmap.
                            val usedSpace = storageDirs.get(i).totalSpace - storageDirs.get(i).freeSpace
                            // The first two rows take their labels from ids; every later row shows
                            // the directory's own name.
                            if (i < 2) {
                                (view.findViewById<View>(R.id.textView) as TextView).setText(ids[i])
                            } else {
                                (view
                                    .findViewById<View>(R.id.textView) as TextView).text =
                                    storageDirs.get(i).name
                            }
                            (view.findViewById<View>(R.id.textView) as TextView).setTextColor(
                                ThemeUtils.getAttrColor(
                                    tab.mainActivity,
                                    R.attr.color_cpu
                                )
                            )
                            val imageView =
                                view.findViewById<View>(R.id.imageView) as ImageView
                            imageView.setImageBitmap(
                                FormatUtils.createStorageBitmap(
                                    tab.mainActivity,
                                    FormatUtils.formatSize(usedSpace) + "/" + FormatUtils.formatSize(
                                        storageDirs.get(i).totalSpace
                                    ),
                                    tab.width * 9 / 10,
                                    (usedSpace * 100 / storageDirs.get(i).totalSpace).toInt()
                                )
                            )


                            // A fresh local per row, so the block below binds this row's position
                            // and not the advancing loop counter.
                            var index = i

                            tab.mainActivity.runOnUiThread {

                                bindStorageClick(imageView, tab, storageDirs, index)
                            }

                            val btn =
                                view.findViewById<View>(R.id.analysis) as ImageView
                            btn.setImageDrawable(
                                ThemeUtils.getTintedDrawable(
                                    tab.resources,
                                    R.drawable.pop_analysis,
                                    ThemeUtils.getAttrColor(tab.mainActivity, R.attr.color_cpu)
                                )
                            )
                            val strokeWidth =
                                ThemeUtils.dpToPx(tab.mainActivity, 1).toInt()
                            // The button background is cast to GradientDrawable so its 1 dp stroke
                            // and its fill can take the theme's colors.
                            val background = btn.background as GradientDrawable
                            background.setStroke(
                                strokeWidth,
                                ThemeUtils.getAttrColor(tab.mainActivity, R.attr.color_cpu)
                            )
                            background.setColor(
                                ThemeUtils.getAttrColor(
                                    tab.mainActivity,
                                    R.attr.color_item_background
                                )
                            )


                            tab.mainActivity.runOnUiThread {

                                bindAnalysisClick(btn, tab, ids, index, storageDirs)
                            }
                            parentVertical.addView(view, params)
                            i++
                        }
                    } catch (e: Exception) {
                        System.out.println("Exception: " + e.message)
                    }

                    val clearGridView = MyGridView(tab.mainActivity)
                    clearGridView.isFocusable = false
                    (tab.layout.findViewById<View>(R.id.clearContainer) as LinearLayout).addView(
                        clearGridView
                    )
                    // Clean tools are laid out three per row, so ClearAdapter's six entries fill
                    // two rows; the tools grid below uses two columns, giving three rows.
                    clearGridView.numColumns = 3
                    clearGridView.layoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    clearGridView.gravity = Gravity.CENTER
                    clearGridView.adapter = ClearAdapter(tab.mainActivity)
                    clearGridView.onItemClickListener =
                        OnItemClickListener { adapterView, view, i, rowId ->
                            onClearItemClick(tab, adapterView, view, i, rowId)
                        }
                    var toolsGridView = MyGridView(tab.mainActivity)
                    toolsGridView.isFocusable = false
                    (tab.layout.findViewById<View>(R.id.toolsContainer) as LinearLayout).addView(
                        toolsGridView
                    )
                    toolsGridView.numColumns = 2
                    toolsGridView.layoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    toolsGridView.gravity = Gravity.CENTER
                    toolsGridView.adapter = ToolsAdapter(tab.mainActivity)
                    toolsGridView.onItemClickListener =
                        OnItemClickListener { adapterView, view, i, rowId ->
                            onToolItemClick(tab, adapterView, view, i, rowId)
                        }

                    // The scroll content is shown only now, after the rows and grids exist.
                    tab.progressBar.visibility = View.GONE
                    tab.status.visibility = View.VISIBLE
                    var adContainer = (tab.layout.findViewById<View>(R.id.nativeAdContainer) as LinearLayout)
                    // Hands the native ad container to MainActivity before the interstitial
                    // request for the home screen.
                    tab.mainActivity.menuContainer = adContainer
                    AdControl.getInterstitialAdAdForHome(tab.mainActivity)
                }

                private fun bindStorageClick(storageImage: ImageView, tab: StatusTab, storageDirs: List<File>, i: Int) {

                    storageImage.setOnClickListener { view ->
                        onStorageClick(tab, storageDirs, i, view)
                    }

                }

                // Opens ToolsFramageManager at the file manager fragment, rooted at the tapped
                // volume's absolute path.
                private fun onStorageClick(tab: StatusTab, storageDirs: List<File>, i: Int, view: View) {
                    AdControl.sendMessage(tab.mainActivity, "status_storage")
                    val intent =
                        Intent(tab.mainActivity, ToolsFramageManager::class.java)

                    intent.putExtra("path", storageDirs.get(i).absolutePath)
                    intent.putExtra("fragmentId", R.string.tools_fileManager)
                    tab.mainActivity.startActivity(intent)
                }

                private fun bindAnalysisClick(btn: View, tab: StatusTab, ids: IntArray, i: Int, storageDirs: List<File>) {

                    btn.setOnClickListener { view ->
                        onAnalysisClick(tab, ids, i, storageDirs, view)
                    }

                }

                // Rows past the second reuse the id at index 1 as fragmentId, so row 3 sends
                // ids[1]; the path is always that row's own directory.
                private fun onAnalysisClick(tab: StatusTab, ids: IntArray, i: Int, storageDirs: List<File>, view: View) {
                    AdControl.sendMessage(tab.mainActivity, "status_storageanalysis")
                    val intent =
                        Intent(tab.mainActivity, ToolsFramageManager::class.java)

                    intent.putExtra(
                        "fragmentId",
                        ids[if (i < 2) i else 1]
                    )
                    intent.putExtra("path", storageDirs.get(i).absolutePath)
                    tab.mainActivity.startActivity(intent)
                }

                // fragmentId is the tapped view's id, which ClearAdapter sets to the tool's string
                // resource id. The event key carries the grid position, so position 2 sends
                // "status_tools2".
                private fun onClearItemClick(tab: StatusTab, adapterView: AdapterView<*>?, view: View?, i: Int, rowId: Long) {
                    val intent = Intent(
                        tab.mainActivity,
                        ToolsFramageManager::class.java)

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    intent.putExtra(
                        "fragmentId",
                        view!!.id
                    )
                    AdControl.sendMessage(tab.mainActivity, "status_tools$i")
                    tab.mainActivity.startActivity(intent)
                }

                // Same as onClearItemClick for the tools grid; both grids use the "status_tools"
                // prefix, so the same position in either grid sends the same key.
                private fun onToolItemClick(tab: StatusTab, adapterView: AdapterView<*>?, view: View?, i: Int, rowId: Long) {
                    val intent = Intent(
                        tab.mainActivity,
                        ToolsFramageManager::class.java)

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    intent.putExtra(
                        "fragmentId",
                        view!!.id
                    )
                    AdControl.sendMessage(tab.mainActivity,"status_tools$i")
                    tab.mainActivity.startActivity(intent)

                }

                // Gets the storage list on this background thread and posts populateStorage, since
                // views may only be touched on the UI thread.
                override fun run() {
                    val storageDirs = ThemeUtils.getStorageList(mainActivity)
                    var tab = this@StatusTab
                    mainActivity.runOnUiThread { populateStorage(tab, storageDirs) }
                }
            }.start()
        } else {
            startMonitor()
        }
    }

    /**
     * Inflates main_status and caches layoutInflater, layout and the two battery labels; this must
     * happen before init and before the battery receiver fires, since both read these lateinit
     * fields. The caller attaches the returned view.
     */
    fun inflateView(): View {
        layoutInflater = LayoutInflater.from(mainActivity)
        layout = layoutInflater.inflate(R.layout.main_status, null)
        layout.setBackgroundColor(ThemeUtils.getAttrColor(mainActivity, R.attr.color_background))
        batteryTextViewTem = layout.findViewById<View>(R.id.textView4) as TextView
        batteryTextViewVol = layout.findViewById<View>(R.id.textView44) as TextView
        batteryTextViewTem.setTextColor(ThemeUtils.getAttrColor(mainActivity, R.attr.color_battery))
        batteryTextViewVol.setTextColor(ThemeUtils.getAttrColor(mainActivity, R.attr.color_battery))
        (layout.findViewById<View>(R.id.textView3) as TextView).setTextColor(
            ThemeUtils.getAttrColor(
                mainActivity,
                R.attr.color_battery
            )
        )
        (layout.findViewById<View>(R.id.textView33) as TextView).setTextColor(
            ThemeUtils.getAttrColor(
                mainActivity,
                R.attr.color_battery
            )
        )
        return layout
    }

    /**
     * Clamps the usage from SystemInfoFragment to at most 100, creates and adds the CPU bar on the
     * first call and updates it on every call, then writes the status_battery_tem string followed
     * by the CPU temperature in °C.
     */
    fun updateCpu() {
        var cpuUsage = SystemInfoFragment.getCpuUsage()
        val cpuTemperature = SystemInfoFragment.getCpuTemperature()
        if (cpuUsage > 100)
        {
            cpuUsage = 100
        }
        // The first call adds the bar with barWidth as its width and the bar's own itemHeight as
        // its height.
        if (cpuBar == null) {
            cpuBar = CpuItem(
                mainActivity,
                "C P U",
                barWidth,
                cpuUsage
            )
            cpuLinearLayout.addView(
                cpuBar,
                LinearLayout.LayoutParams(
                    barWidth.toInt(),
                    cpuBar!!.itemHeight
                )
            )
        }
        cpuBar!!.updateProgress(
            cpuUsage
        )
        cpuTextView.setText(mainActivity.getString(R.string.status_battery_tem) + cpuTemperature + "°C")
    }

    /**
     * availMem is in bytes; dividing by 1024 brings it to KB to match totalMemory. Example:
     * totalMemory 4,000,000 and availMem 1,500,000 KB give 2,500,000 × 100 / 4,000,000 = 62
     * percent, and the label shows formatSize(2,500,000) followed by " | 4GB".
     */
    fun updateRam() {
        activityManager.getMemoryInfo(outMemory)
        val availMem = outMemory.availMem / 1024
        if (ramBar == null) {
            ramBar = CpuItem(
                mainActivity,
                "R A M",
                barWidth,
                ((totalMemory - availMem) * 100 / totalMemory).toInt()
            )
            ramLinearLayout.addView(
                ramBar,
                LinearLayout.LayoutParams(
                    barWidth.toInt(),
                    ramBar!!.itemHeight
                )
            )
        }
        ramBar!!.updateProgress(
            ((totalMemory - availMem) * 100 / totalMemory).toInt()
        )
        ramTextView.text = "${formatSize(totalMemory - availMem)} | $memoryText"
    }

    /**
     * isRunning keeps a second loop from starting. The loop posts a RAM and CPU refresh every 1.5 s
     * until isRunning is set to false, and an interrupted sleep just continues.
     */
    fun startMonitor() {
        if (!isRunning) {
            isRunning = true
            object : Thread() {
                override fun run() {
                    while (isRunning) {
                        // The refresh is posted to the UI thread because both updates touch views;
                        // the loop thread only sleeps between posts, and RAM is refreshed before
                        // CPU.
                        mainActivity.runOnUiThread {
                            updateRam()
                            updateCpu()
                        }
                        try {
                            sleep(1500)
                        } catch (e: InterruptedException) {
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Takes a size in KB and scales by powers of 1000: below 1000 it prints KB, below 1,000,000 it
     * divides by 1000 for MB, otherwise by 1,000,000 for GB. Example: 2,500,000 becomes 2.5 before
     * formatting, with GB appended.
     */
    fun formatSize(size: Long): String {
        if (size < 1000) {
            return "${size}KB"
        }
        if (size < 1000000) {
            return ("${FormatUtils.decimalFormat.format(size / 1000.0)}MB")
        }
        return ("${FormatUtils.decimalFormat.format(size / 1000000.0)}GB")
    }

    // Rounds the byte count to whole MB or GB for display and returns it in KB.
    fun convertToMemoryUnits(bytes: Double): Long {
        // Decimal units throughout: bytes / 1000 / 1000 gives MB. Example: 512,000,000 bytes is
        // 512 MB, at most 1000, so memoryText becomes "512MB" and 512,000 KB is returned; exactly
        // 1000 MB still stays in MB.
        val megabytes = ((bytes / 1000.0) / 1000.0)
        val result = if (megabytes <= 1000.0) {
            memoryText = "${megabytes.roundToLong()}MB"
            megabytes.roundToLong() * 1000
        } else {
            val gigabytes = megabytes / 1000.0
            memoryText = "${gigabytes.roundToLong()}GB"
            gigabytes.roundToLong() * 1000 * 1000
        }
        return result
    }

    /**
     * Six TextViews are built once here and stored as the adapter's items, and getView returns the
     * stored view rather than recycling; iconSize and padding must already be set by init.
     */
    inner class ClearAdapter(context: Context) :
        ArrayAdapter<Any?>(context, android.R.layout.simple_list_item_1) {
        init {

            val tools = arrayOf(
                intArrayOf(R.string.tools_imageclear, R.drawable.pop_photo),
                intArrayOf(R.string.tools_videoclear, R.drawable.filemanager_media),
                intArrayOf(R.string.tools_bigfileclear, R.drawable.systemclean_big),
                intArrayOf(R.string.tools_cache, R.drawable.pop_cache),
                intArrayOf(R.string.tools_clean, R.drawable.pop_clean),
                intArrayOf(R.string.tools_uninstall, R.drawable.pop_uninstall)
            )
            val colorCurrent =
                ThemeUtils.getAttrColor(mainActivity, R.attr.color_imagetint)
            // Each view shows a tinted icon above its label at 1.8 × iconSize; the string resource
            // id doubles as the view id, which onClearItemClick passes as fragmentId.
            for (i in 0..5) {
                val textView = TextView(mainActivity)
                textView.setText(tools[i][0])
                // resources here is the tab's own field, set in init.
                val drawable = resources.getDrawable(
                    tools[i][1]
                )
                drawable.setBounds(
                    0,
                    0,
                    (iconSize * 1.8).toInt(),
                    (iconSize * 1.8).toInt()
                )
                // SRC_ATOP paints colorCurrent only over the icon's own pixels, so its shape stays
                // and only its color changes.
                drawable.setColorFilter(colorCurrent, PorterDuff.Mode.SRC_ATOP)
                textView.setCompoundDrawables(null, drawable, null, null)
                textView.compoundDrawablePadding = padding
                textView.id = tools[i][0]
                textView.setSingleLine()
                textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                textView.setPadding(padding, padding * 2, padding, padding * 2)
                add(textView)
            }
        }

        /**
         * Position i maps straight to the TextView added at that index.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            return getItem(i) as View
        }
    }

    /**
     * Same scheme as ClearAdapter for the tools grid, but with the icon left of the label at 1.2 ×
     * iconSize and the text centered vertically.
     */
    inner class ToolsAdapter(context: Context) :
        ArrayAdapter<Any?>(context, android.R.layout.simple_list_item_1) {
        init {


            val tools = arrayOf(
                intArrayOf(R.string.tools_installer, R.drawable.pop_install),
                intArrayOf(R.string.tools_appbackup, R.drawable.pop_backup),
                intArrayOf(R.string.tools_batteryuse, R.drawable.pop_batteryusage),
                intArrayOf(R.string.tools_fileManager, R.drawable.pop_file),
                intArrayOf(R.string.tools_systeminfo, R.drawable.pop_systeminfo),
                intArrayOf(R.string.tools_permission, R.drawable.pop_permission)
            )
            val colorCurrent =
                ThemeUtils.getAttrColor(mainActivity, R.attr.color_imagetint)
            for (i in 0..5) {
                val textView = TextView(mainActivity)
                textView.setText(tools[i][0])
                val drawable = resources.getDrawable(
                    tools[i][1]
                )
                drawable.setBounds(
                    0,
                    0,
                    (iconSize * 1.2).toInt(),
                    (iconSize * 1.2).toInt()
                )
                drawable.setColorFilter(colorCurrent, PorterDuff.Mode.SRC_ATOP)
                textView.setCompoundDrawables(drawable, null, null, null)
                textView.compoundDrawablePadding = padding
                // As in ClearAdapter, the string resource id becomes the view id that
                // onToolItemClick reads.
                textView.id = tools[i][0]
                textView.setSingleLine()
                textView.gravity = Gravity.CENTER_VERTICAL
                textView.setPadding(padding, padding * 2, padding, padding)
                add(textView)
            }
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            return getItem(i) as View
        }
    }

}
