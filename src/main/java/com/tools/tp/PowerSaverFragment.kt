/*
 * Shows a grid of power-related toggles and shortcuts, and keeps each tile's checked state in step
 * with the system settings it controls. onCreateView inflates the layout, caches tint colours and
 * icon sizes, and installs a click handler that dispatches on grid position. onStart builds a
 * fresh ItemAdapter, which seeds every PowerItem from current system state, then registers a
 * receiver so Bluetooth and Wi-Fi broadcasts flip their tiles; onStop unregisters it. Positions in
 * items, loadItems and the click handler all address tiles by index, so the three must stay
 * aligned.
 */
package com.tools.tp

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.androidassistant.free.R
import com.tools.powersaving.SaveBatteryScreenActivity
import com.tools.tools.FormatUtils
import com.tools.tools.RingerModeDialog
import com.tools.tools.ThemeUtils
import com.tools.tools.TimeoutDialog
import com.tools.tools.VolumeDialog
import com.tools.widget.ClearTask

import java.lang.reflect.Method

class PowerSaverFragment : Fragment() {

    lateinit var layout: LinearLayout
    lateinit var gridView: GridView
    lateinit var res: Resources
    var iconSize = 0
        private set
    var iconPadding = 0
        private set
    lateinit var adapter: ItemAdapter
    var selectedTint = 0
        private set
    var unselectedTint = 0
        private set
    /**
     * Each row is {icon drawable, label string}, and its index is the tile's position in the
     * adapter and the click handler.
     */
    val items = arrayOf(intArrayOf(R.drawable.pop_bluetooth, R.string.systeminfo_bluetooth), intArrayOf(R.drawable.pop_wifi, R.string.systeminfo_wifi), intArrayOf(R.drawable.shortcuts_mobilenetworks_on, R.string.powersaving_mobile), intArrayOf(R.drawable.pop_sync, R.string.savebattery_autosync), intArrayOf(R.drawable.pop_gps, R.string.systeminfo_gps), intArrayOf(R.drawable.shortcuts_orientation_on, R.string.savebattery_orientation), intArrayOf(R.drawable.shortcuts_hapticfeedback_on, R.string.savebattery_hapticfeedback), intArrayOf(R.drawable.pop_airport, R.string.powersaver_airplane), intArrayOf(R.drawable.pop_brightness, R.string.powersaving_brightness), intArrayOf(R.drawable.pop_sleep, R.string.txt_outTime), intArrayOf(R.drawable.pop_volume, R.string.txt_volume), intArrayOf(R.drawable.pop_volume, R.string.txt_volumeMode))


    /**
     * Only 2 checks and 0 unchecks the tile; any other value, including -1 for a missing extra,
     * leaves it as is but still redraws. From the adapter broadcast, STATE_ON 12 % 10 = 2 and
     * STATE_OFF 10 % 10 = 0, while -1 % 10 stays -1 and matches nothing.
     */
    fun updateBluetoothItem(state: Int) {
        when (state) {
            2 -> adapter.getItem(0)!!.setChecked(true)
            0 -> adapter.getItem(0)!!.setChecked(false)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Transitional states (enabling, disabling), unknown and -1 are ignored, so the tile keeps its
     * last settled value.
     */
    fun updateWifiItem(state: Int) {
        when (state) {
            WifiManager.WIFI_STATE_ENABLED -> adapter.getItem(1)!!.setChecked(true)
            WifiManager.WIFI_STATE_DISABLED -> adapter.getItem(1)!!.setChecked(false)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        // A new adapter is built on every start, so tiles are re-read from current system state
        // each time the fragment becomes visible; gridView must already exist from onCreateView.
        adapter = ItemAdapter(activity!!)
        adapter.loadItems()
        gridView.setAdapter(adapter)

        val filter = IntentFilter()
        filter.addAction("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED")
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
        filter.addAction("android.intent.action.AIRPLANE_MODE")
        // Registration follows adapter creation because the receiver's handlers write into
        // adapter.
        activity!!.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in onStart, so each start/stop cycle registers exactly
        // once.
        activity!!.unregisterReceiver(receiver)
    }

    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            System.out.println(action)
            if (action != null) when (action) {
                "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED" -> updateBluetoothItem(intent.getIntExtra("android.bluetooth.intent.BLUETOOTH_STATE", -1))
                // adapter states 10..13 are reduced to 0..3
                "android.bluetooth.adapter.action.STATE_CHANGED" -> updateBluetoothItem(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) % 10)
                "android.net.wifi.WIFI_STATE_CHANGED" -> updateWifiItem(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1))
                "android.intent.action.AIRPLANE_MODE" ->
                    println("android.intent.action.AIRPLANE_MODE")
            }
        }

    }

    /**
     * SRC_ATOP paints the tint over the drawable's opaque pixels, keeping its shape and alpha.
     */
    fun getTintedDrawable(drawableId: Int, tint: Int): Drawable {
        val drawable: Drawable = this.res.getDrawable(drawableId)
        drawable.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP)
        return drawable
    }

    /**
     * Returns true when the app may change system settings; otherwise it shows a dialog pointing
     * at this package's write-settings screen, keeps it in dialog so onDestroy can dismiss it, and
     * returns false so the caller skips the change.
     */
    fun checkWriteSettings(): Boolean {
        if (!Settings.System.canWrite(activity)) {
            this.dialog = ClearTask.showDialog(activity!!, false, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + activity!!.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), R.string.writesettings_p)
            return false
        }
        return true
    }
    
    /**
     * Reads the hidden getMobileDataEnabled through reflection; on any failure it reports true
     * only while a mobile network is the active connection.
     */
    fun isMobileDataEnabled(context: Context): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val method: Method = cm.javaClass.getDeclaredMethod("getMobileDataEnabled")
            return method.invoke(cm) as Boolean
        } catch (e: Exception) {
            println("ddddd")
            // hidden API unavailable: fall back to the active network type
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.layout = inflater.inflate(R.layout.powersaver_main, container, false) as LinearLayout
        this.gridView = layout.findViewById<GridView>(R.id.list)
        this.res = resources
        this.selectedTint = ThemeUtils.getAttrColor(activity, R.attr.color_imagetint_selected)
        this.unselectedTint = ThemeUtils.getAttrColor(activity, R.attr.color_imagetint_unselected)
        this.iconSize = res.getDimensionPixelSize(R.dimen.size_30)
        this.iconPadding = res.getDimensionPixelSize(R.dimen.size_6)
        // Integer division gives one column per 100 units of the width FormatUtils reports, e.g.
        // 1080 yields 10 columns.
        val columns = FormatUtils.getScreenWidth(activity) / 100
        gridView.setNumColumns(columns)
        gridView.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            when (position) {
                // Only states 0 and 2 start a change; the tile itself is not touched here and
                // flips when the resulting broadcast reaches receiver.
                0 -> {
                    val state: Int = ThemeUtils.getBluetoothState(activity)
                    if (state == 0) {
                        ThemeUtils.setBluetoothEnabled(activity, true)
                    } else if (state == 2) {
                        ThemeUtils.setBluetoothEnabled(activity, false)
                    }
                }
                1 -> {
                    val state = ThemeUtils.getWifiState(activity)
                    if (state == WifiManager.WIFI_STATE_DISABLED) {
                        ThemeUtils.setWifiEnabled(activity, true)
                    } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                        ThemeUtils.setWifiEnabled(activity, false)
                    }
                }
                // The tile is set to the inverse of the current state before the reflective
                // setMobileDataEnabled call, so it shows the new value even if that call then
                // throws.
                2 -> {
                    try {
                        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val item = adapter.getItem(2)
                        item!!.setChecked(!isMobileDataEnabled(activity!!))
                        if (isMobileDataEnabled(activity!!))
                            cm.javaClass.getMethod("setMobileDataEnabled", Boolean::class.javaPrimitiveType).invoke(cm, java.lang.Boolean.valueOf(false))
                        else cm.javaClass.getMethod("setMobileDataEnabled", Boolean::class.javaPrimitiveType).invoke(cm, java.lang.Boolean.valueOf(true))
                    } catch (e: Exception) {
                        // Fallback opens the phone app's settings screen by explicit class name;
                        // if that activity cannot be started the error is swallowed.
                        try {
                            val myIntent = Intent()
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            myIntent.setClassName("com.android.phone", "com.android.phone.Settings")
                            startActivity(myIntent)
                        } catch (es: Exception) {
                        }

                    }

                    adapter.notifyDataSetChanged()
                }
                // The new checkmark is predicted as the negation of the state read before
                // toggling, not re-read afterwards.
                3 -> {
                    val autoSyncItem = adapter.getItem(position)
                    autoSyncItem!!.setChecked(!ThemeUtils.isAutoSyncEnabled(activity))
                    ThemeUtils.toggleAutoSync(activity)
                    adapter.notifyDataSetChanged()
                }
                4 -> {
                    val gpsItem = adapter.getItem(position)
                    gpsItem!!.setChecked(!ThemeUtils.isGpsEnabled(activity))
                    ThemeUtils.toggleGps(activity)
                    adapter.notifyDataSetChanged()
                }
                // Rotation and haptics need write-settings permission; the state is re-read after
                // setting so the tile shows what actually took effect.
                5 -> if (checkWriteSettings()) {
                    ThemeUtils.setAutoRotateEnabled(activity, !ThemeUtils.isAutoRotateEnabled(activity))
                    val autoRotateItem = adapter.getItem(position)
                    autoRotateItem!!.setChecked(ThemeUtils.isAutoRotateEnabled(activity))
                    adapter.notifyDataSetChanged()
                }
                6 -> if (checkWriteSettings()) {
                    ThemeUtils.setHapticFeedbackEnabled(activity, !ThemeUtils.isHapticFeedbackEnabled(activity))
                    val hapticFeedbackItem = adapter.getItem(position)
                    hapticFeedbackItem!!.setChecked(ThemeUtils.isHapticFeedbackEnabled(activity))
                    adapter.notifyDataSetChanged()
                }
                // Airplane mode is likewise re-read after the set call rather than predicted.
                7 -> {
                    ThemeUtils.setAirplaneModeOn(activity, !ThemeUtils.isAirplaneModeOn(activity))
                    val flightModeItem = adapter.getItem(position)
                    flightModeItem!!.setChecked(ThemeUtils.isAirplaneModeOn(activity))
                    adapter.notifyDataSetChanged()
                }
                // Brightness, timeout, volume and ringer tiles open screens or dialogs and never
                // change their checked state.
                8 -> {
                    startActivity(Intent(activity, SaveBatteryScreenActivity::class.java))
                }
                // Screen timeout also requires write-settings permission before its dialog opens.
                9 -> if (checkWriteSettings()) {
                    TimeoutDialog(activity!!)
                }
                10 -> {
                    // Passes the fragment's current dialog reference, which is null until
                    // checkWriteSettings has shown one.
                    VolumeDialog(dialog, activity!!)
                }
                11 -> {
                    // The ringer dialog opens only when ensureDoNotDisturbAccess returns true.
                    if (RingerModeDialog.ensureDoNotDisturbAccess(activity!!)) RingerModeDialog(activity!!)
                }
            }
        })
        return this@PowerSaverFragment.layout
    }

    override fun onDestroy() {
        super.onDestroy()
        // A permission dialog still showing when the fragment is destroyed is dismissed here.
        if (this.dialog != null && this.dialog!!.isShowing()) {
            this.dialog!!.dismiss()
        }
    }

    /**
     * Inner class so it can read items, the tint colours and the icon dimensions of the enclosing
     * fragment; the layout passed to super goes unused because getView builds its own views.
     */
    inner class ItemAdapter constructor(context: Context) : ArrayAdapter<PowerItem>(context, android.R.layout.simple_list_item_checked) {

        /**
         * Must run once on a fresh adapter: a second call would append another twelve items while
         * getItem(0..11) kept pointing at the first set.
         */
        fun loadItems() {
            for (i in 0..items.size - 1) {
                add(PowerItem(items.get(i)))
            }
            // These helpers also call notifyDataSetChanged, which is harmless before the adapter
            // is attached.
            updateBluetoothItem(ThemeUtils.getBluetoothState(activity))
            updateWifiItem(ThemeUtils.getWifiState(activity))
            getItem(2)!!.setChecked(isMobileDataEnabled(activity!!))
            getItem(3)!!.setChecked(ThemeUtils.isAutoSyncEnabled(activity))
            getItem(4)!!.setChecked(ThemeUtils.isGpsEnabled(activity))
            getItem(5)!!.setChecked(ThemeUtils.isAutoRotateEnabled(activity))
            getItem(6)!!.setChecked(ThemeUtils.isHapticFeedbackEnabled(activity))
            getItem(7)!!.setChecked(ThemeUtils.isAirplaneModeOn(activity))
            // Shortcut tiles 8 to 11 are always checked so they draw in the selected tint.
            getItem(8)!!.setChecked(true)
            getItem(9)!!.setChecked(true)
            getItem(10)!!.setChecked(true)
            getItem(11)!!.setChecked(true)
        }

        /**
         * convertView is ignored and a new view is built on every call, so each
         * notifyDataSetChanged redraws tiles with their current checked tint.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = this.getItem(position)
            return item!!.createView()
        }
    }

    /**
     * Holds one tile's icon, label and checked flag; entry must have at least two ints, read as
     * {icon, label}.
     */
    inner class PowerItem constructor(entry: IntArray) {

        private val iconRes: Int
        private val labelRes: Int
        private var checked: Boolean = false

        /**
         * Builds a single-line, centred label with an iconSize square icon above it, tinted
         * selected or unselected by checked, over the theme's reference_selector background.
         */
        fun createView(): View {
            val view = TextView(activity)
            view.setText(labelRes)
            val icon = getTintedDrawable(iconRes, if (checked) selectedTint else unselectedTint)
            view.setPadding(0, iconPadding, 0, iconPadding)
            icon.setBounds(0, 0, iconSize, iconSize)
            view.setCompoundDrawables(null, icon, null, null)
            view.setGravity(Gravity.CENTER_HORIZONTAL)
            view.setSingleLine(true)
            val attributes = activity!!.obtainStyledAttributes(intArrayOf(R.attr.reference_selector))
            view.setBackgroundDrawable(attributes.getDrawable(0))
            // The styled attributes are recycled only after the drawable has been read from them.
            attributes.recycle()
            return view
        }

        fun setChecked(checked: Boolean) {
            this.checked = checked
        }

        init {
            this.iconRes = entry[0]
            this.labelRes = entry[1]
        }
    }

    /**
     * Holds the last dialog from checkWriteSettings; each new one overwrites the reference.
     */
    private var dialog: AlertDialog? = null
}
