/*
 * Lists installed apps that declare a receiver for the boot-completed broadcast and lets the user
 * tick apps, saving each choice under the package name in the "bootItem" preferences. The
 * framework calls onCreateView to inflate the root layout. onActivityCreated then builds the user
 * and system grid pages inside a tabbed ViewPager and fills the shared bootReceivers table. It
 * then starts two loader threads. Each loader picks its own apps from that table by the system
 * flag, sorts them and fills an adapter. It then posts to its own handler to attach that adapter,
 * and sends message 1 to the fragment handler to swap the progress bar for the pager.
 */
package app.battery

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tools.TabPagerAdapter
import com.tools.tools.ThemeUtils
import java.text.Collator
import java.util.Collections
import java.util.Hashtable

class StartupManagerFragment : Fragment() {

    // Enabled apps first, then by label
    val comparator = Comparator<AppItem> { lhs, rhs -> compareApps(lhs, rhs) }
    /**
     * Enabled apps sort before disabled ones; when both have the same state, the locale Collator
     * orders them by label. For example, enabled "Zed" against disabled "Alpha" returns -1, so
     * "Zed" comes first.
     */
    private fun compareApps(lhs: AppItem, rhs: AppItem): Int {
        if (lhs.enabled && rhs.enabled) {
            // Do nothing
        } else if (lhs.enabled)
            return -1
        else if (rhs.enabled)
            return 1

        return Collator.getInstance().compare(lhs.label, rhs.label)
    }

    /**
     * The adapter and handler are built when the thread object is created on the main thread.
     * Handler() binds to that thread's looper, so handleMessage runs on the main thread.
     */
    inner class UserAppsLoader : Thread() {
        val adapter = AppListAdapter(activity!!)
        private var handler: Handler = object : Handler() {
            override fun handleMessage(m: Message) {
                userGrid!!.adapter = adapter
                adapter.notifyDataSetChanged()
            }
        }

        override fun run() {
            val filter = Intent(Intent.ACTION_BOOT_COMPLETED)
            // Queries the receivers again and overwrites the table entries. Because keys are
            // package names, a package with several boot receivers keeps only the last one
            // returned.
            val resolveInfoList = this@StartupManagerFragment.packageManager.queryBroadcastReceivers(filter, 0)
            for (receiver in resolveInfoList)
                this@StartupManagerFragment.bootReceivers[receiver.activityInfo.packageName] = receiver

            val iterator = this@StartupManagerFragment.bootReceivers.keys.iterator()
            val userAppsList = ArrayList<AppItem>()

            while(iterator.hasNext()) {
                val receiver = this@StartupManagerFragment.bootReceivers[iterator.next()] as ResolveInfo
                if(this@StartupManagerFragment.isUserApp(receiver))
                    userAppsList.add(AppItem(receiver))
            }

            Collections.sort(userAppsList, this@StartupManagerFragment.comparator)
            adapter.setItems(userAppsList)

            // The app's own row has its checkbox disabled, so a click on it removes its preference
            // key. Any other row flips its checkbox, whose listener updates enabled and the
            // preferences. cb exists because the row was drawn before it could be clicked.
            this@StartupManagerFragment.userGrid!!.setOnItemClickListener { parent, view, position, id ->
                val item = adapter.getItem(position)

                if(item!!.packageName == this@StartupManagerFragment.activity!!.packageName)
                    this@StartupManagerFragment.sharedPreferences.edit().remove(item.packageName).commit()
                else
                    item.cb.isChecked = !item.enabled
            }

            // The local handler ignores the message code and only attaches the adapter to the user
            // grid.
            handler.sendEmptyMessage(0)
            // Whichever loader finishes first sends 1 and reveals the pager.
            this@StartupManagerFragment.handler.sendEmptyMessage(1)
        }
    }

    /**
     * Unlike UserAppsLoader, this does not query the PackageManager. It relies on
     * onActivityCreated having filled bootReceivers before it starts.
     */
    inner class SystemAppsLoader : Thread() {
        val adapter = AppListAdapter(activity!!)
        private var handler: Handler = object : Handler() {
            override fun handleMessage(m: Message) {
                systemGrid!!.adapter = adapter
            }
        }

        override fun run() {
            val iterator = this@StartupManagerFragment.bootReceivers.keys.iterator()
            val systemAppsList = ArrayList<AppItem>()

            while(iterator.hasNext()) {
                val receiver = this@StartupManagerFragment.bootReceivers[iterator.next()] as ResolveInfo
                if(!this@StartupManagerFragment.isUserApp(receiver))
                    systemAppsList.add(AppItem(receiver))
            }

            Collections.sort(systemAppsList, this@StartupManagerFragment.comparator)
            adapter.setItems(systemAppsList)

            this@StartupManagerFragment.systemGrid!!.setOnItemClickListener { parent, view, position, id ->
                val item = adapter.getItem(position)

                if(item!!.packageName == this@StartupManagerFragment.activity!!.packageName)
                    this@StartupManagerFragment.sharedPreferences.edit().remove(item.packageName).commit()
                else
                    item.cb.isChecked = !item.enabled
            }

            handler.sendEmptyMessage(0)
            this@StartupManagerFragment.handler.sendEmptyMessage(1)
        }
    }

    /**
     * Code 0 hides the pager behind the progress bar and code 1 reverses this. Other codes are
     * ignored.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(m: Message) {
            when (m.what) {
                0 -> {
                    viewPager!!.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                1 -> {
                    viewPager!!.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    fun isUserApp(receiver: ResolveInfo): Boolean {
        // An app counts as a user app when the FLAG_SYSTEM bit in its flags is clear.
        return (receiver.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
    }

    /**
     * Icon and label are loaded through the PackageManager when the item is built, which happens
     * on a loader thread.
     */
    inner class AppItem(receiver: ResolveInfo) {
        var packageName: String? = null
            private set
        var label: String? = null
            private set
        private val icon: Drawable
        var enabled: Boolean = false
            private set
        lateinit var cb: CheckBox

        init {
            icon = receiver.loadIcon(packageManager)
            label = receiver.loadLabel(packageManager).toString()
            packageName = receiver.activityInfo.packageName

            if (label == null)
                label = "Unkown"
            if (packageName == null)
                packageName = "Unkown"

            // A missing key reads as false, which matches the checkbox listener removing the key
            // when an app is unticked.
            enabled = sharedPreferences.getBoolean(packageName, false)
        }

        /**
         * Builds a new row on each call with no view reuse, and replaces cb each time. cb
         * therefore points at the most recently drawn checkbox for this item.
         */
        fun createView(): View {

            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_item_background))
            layout.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)

            val i = ImageView(activity)
            i.setImageDrawable(icon)

            val t = TextView(activity)
            t.setPadding(iconPadding, 0, 0, 0)
            t.setSingleLine(true)
            t.textSize = 18f

            t.gravity = Gravity.CENTER_VERTICAL

            cb = CheckBox(activity)

            // The app's own entry cannot be toggled here; the grid click handler clears its key
            // instead.
            if(this.packageName == this@StartupManagerFragment.activity!!.packageName)
                cb.isEnabled = false

            t.text = label
            cb.isFocusable = false
            // The stored state is set before the listener is attached, so drawing the row does not
            // write to the preferences.
            cb.isChecked = enabled
            // Checking stores true and unchecking removes the key, so an absent key always means
            // disabled. commit writes synchronously.
            cb.setOnCheckedChangeListener { buttonView, isChecked ->
                enabled = isChecked
                cb.invalidate()

                if (enabled)
                    sharedPreferences.edit().putBoolean(packageName, true).commit()
                else
                    sharedPreferences.edit().remove(packageName).commit()
            }

            // The icon is drawn as a square of iconSize pixels.
            layout.addView(i, iconSize, iconSize)
            layout.addView(t, itemParams)
            layout.addView(cb)

            return layout
        }
    }

    /**
     * The simple_list_item_1 layout is only the base constructor's argument; getView builds every
     * row through AppItem.createView.
     */
    inner class AppListAdapter(context: Context) : ArrayAdapter<AppItem>(context, android.R.layout.simple_list_item_1) {

        /**
         * Appends items without clearing, so calling it twice duplicates entries.
         */
        fun setItems(apps: List<AppItem>) {
            for (a in apps)
                add(a)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getItem(position)!!.createView()
        }
    }

    private var dividerSize: Int = 0

    private var viewPager: ViewPager? = null
    lateinit var inflater: LayoutInflater
    lateinit var layout: LinearLayout
    private var userPage: View? = null
    private var systemPage: View? = null
    private var userGrid: GridView? = null
    private var systemGrid: GridView? = null
    lateinit var progressBar: LinearLayout

    lateinit var tabStrip: PagerSlidingTabStrip

    lateinit var packageManager: PackageManager
    /**
     * Written on the main thread and by UserAppsLoader, and read by both loaders. It holds one
     * ResolveInfo per package name.
     */
    val bootReceivers = Hashtable<String, ResolveInfo>()
    var iconSize: Int = 0
        private set
    var iconPadding: Int = 0
        private set

    lateinit var sharedPreferences: SharedPreferences
    lateinit var viewPagerAdapter: TabPagerAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dividerSize = resources.getDimensionPixelSize(R.dimen.size_1)

        viewPager = layout.findViewById<View>(R.id.pager) as ViewPager
        progressBar = layout.findViewById<View>(R.id.progressBar) as LinearLayout

        userPage = inflater.inflate(R.layout.systeminfo_main, null)
        userGrid = userPage!!.findViewById<View>(R.id.listView1) as GridView

        // Gives one column per 350 pixels of screen width, with at least one. For example, 1080 /
        // 350 gives 3 columns, and 300 / 350 gives 0, which is raised to 1.
        var gridColumnCount = FormatUtils.getScreenWidth(activity) / 350
        if(gridColumnCount < 1)
            gridColumnCount = 1

        userGrid!!.numColumns = gridColumnCount

        systemPage = inflater.inflate(R.layout.systeminfo_main, null)
        systemGrid = systemPage!!.findViewById<View>(R.id.listView1) as GridView
        systemGrid!!.numColumns = gridColumnCount

        viewPagerAdapter = TabPagerAdapter(
                arrayOf(getString(R.string.user), getString(R.string.system)),
                arrayOf(userPage as View, systemPage as View)
        )
        viewPager!!.adapter = viewPagerAdapter
        // The tab strip is looked up in the hosting activity's layout, not in this fragment's
        // view.
        tabStrip = activity!!.findViewById(R.id.tablayout1)
        tabStrip.setViewPager(viewPager)

        iconSize = resources.getDimensionPixelSize(R.dimen.size_38)
        iconPadding = resources.getDimensionPixelSize(R.dimen.size_6)

        sharedPreferences = activity!!.getSharedPreferences("bootItem", Context.MODE_PRIVATE)

        packageManager = activity!!.packageManager
        val filter = Intent(Intent.ACTION_BOOT_COMPLETED)
        val resolveInfoList = packageManager.queryBroadcastReceivers(filter, 0)

        // Filling the table here, before the loaders start, is what lets SystemAppsLoader find
        // entries without querying.
        for (receiver in resolveInfoList)
            bootReceivers[receiver.activityInfo.packageName] = receiver

        viewPager!!.setCurrentItem(initialPage)

        val nm = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels whatever notification this app posted under that id.
        nm.cancel(840113)

        // Each load call first sends code 0 so the progress bar shows while its thread runs.
        loadUserApps()
        loadSystemApps()

    }

    fun loadUserApps() {
        handler.sendEmptyMessage(0)
        UserAppsLoader().start()
    }

    fun loadSystemApps() {
        handler.sendEmptyMessage(0)
        SystemAppsLoader().start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflater is kept so onActivityCreated, which runs later, can inflate the two grid
        // pages.
        this.inflater = inflater
        layout = inflater.inflate(R.layout.startupmanager_main, container, false) as LinearLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        return layout
    }

    companion object {
        private var initialPage: Int = 0

        /**
         * Produces a leading space, zero-padded minutes, a colon and zero-padded seconds. For
         * example, 125 gives " 02:05" and 600 gives " 10:00". Minutes are not wrapped into hours,
         * so 3700 gives " 61:40".
         */
        fun formatTime(secs: Int): String {
            var formated = ""
            val minutes = secs / 60

            if (minutes > 9)
                formated = formated + " " + minutes + ":"
            else if (minutes == 0)
                formated = formated + " " + "00" + ":"
            else
                formated = formated + " " + "0" + minutes + ":"

            val seconds = secs % 60

            if (seconds > 9)
                formated += seconds.toString()
            else if (seconds == 0)
                formated += "00"
            else
                formated = formated + "0" + seconds

            return formated
        }
    }

    /**
     * A weight of 1 lets the label take the remaining row width, pushing the checkbox to the end.
     */
    val itemParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
    private val iconParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)

}
