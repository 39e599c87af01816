package com.tools.tools

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import app.storage.StorageScanner
import com.androidassistant.free.R
import java.io.File
import java.util.Locale

/**
 * Theme, locale, app and system-setting helpers shared by the screens. Preferences live in the
 * file named after the package.
 */
object ThemeUtils {
    /** The paid edition; every other package (this one included) is the free version. */
    private const val PAID_PACKAGE = "com.androidassistant.paid"

    /** Locales in the order of R.array.lauguage; index 0 keeps the system locale. */
    private val LANGUAGE_TAGS =
        arrayOf("", "en", "de", "es", "fr", "it", "pt", "ru", "ja", "ko", "zh-CN", "zh-TW")

    private fun prefs(context: Context) =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /** Starts a screen, from a non-activity context in a new task; a missing screen is ignored. */
    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Sets the theme from pref "themeIndex" (0 blue, 1 gray, the default) and the locale from pref
     * "lauguage" (an index into R.array.lauguage). Call before setContentView.
     */
    @JvmStatic
    fun applyTheme(activity: Activity?) {
        if (activity == null) return
        val prefs = prefs(activity)
        when (prefs.getInt("themeIndex", 1)) {
            0 -> activity.setTheme(R.style.BaseAppTheme_0)
            1 -> activity.setTheme(R.style.BaseAppTheme_1)
        }
        val language = prefs.getInt("lauguage", -1)
        if (language > 0 && language < LANGUAGE_TAGS.size) {
            val locale = Locale.forLanguageTag(LANGUAGE_TAGS[language])
            Locale.setDefault(locale)
            val res = activity.resources
            val config = Configuration(res.configuration)
            config.setLocale(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
    }

    /** Stores the theme index that applyTheme reads. */
    @JvmStatic
    fun selectTheme(context: Context?, index: Int) {
        if (context == null) return
        prefs(context).edit().putInt("themeIndex", index).commit()
    }

    /**
     * Resolves a theme attribute: a colour attribute gives the colour, a reference to a resource
     * (e.g. a drawable) gives its resource id. 0 when it can't be resolved.
     */
    @JvmStatic
    fun getAttrColor(context: Context?, attr: Int): Int {
        if (context == null) return 0
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data
        }
        return if (value.resourceId != 0) value.resourceId else value.data
    }

    /** A copy of the drawable tinted with the colour. */
    @JvmStatic
    fun getTintedDrawable(res: Resources, drawableId: Int, color: Int): Drawable {
        val drawable = res.getDrawable(drawableId, null).mutate()
        drawable.setTint(color)
        return drawable
    }

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Float {
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics)
    }

    /** The storage roots, as StorageScanner lists them. A new list on each call. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getStorageList(context: Context?): MutableList<File> =
        StorageScanner.getStorageRoots(context) as MutableList<File>

    /** Opens the system's details screen of the package. */
    @JvmStatic
    fun showAppDetails(context: Context?, packageName: String?) {
        if (context == null || packageName == null) return
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /** Asks the system to uninstall the package. */
    @JvmStatic
    fun uninstallApp(context: Context?, packageName: String?) {
        if (context == null || packageName == null) return
        start(context, Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null)))
    }

    /**
     * Switches the package's flag in prefs "bootItem", as the Startup manager's checkbox does:
     * set becomes removed, absent becomes true.
     */
    @JvmStatic
    fun switchBootItem(context: Context?, packageName: String?) {
        if (context == null || packageName == null) return
        val bootPrefs = context.getSharedPreferences("bootItem", Context.MODE_PRIVATE)
        if (bootPrefs.getBoolean(packageName, false)) {
            bootPrefs.edit().remove(packageName).commit()
        } else {
            bootPrefs.edit().putBoolean(packageName, true).commit()
        }
    }

    /** True for this app: only the paid package is not the free version. */
    @JvmStatic
    fun isFreeVersion(context: Context?): Boolean {
        return context?.packageName != PAID_PACKAGE
    }

    /** Opens the paid edition's store page, as the Help dialog's "remove ads" button does. */
    @JvmStatic
    fun removeAds(context: Context?) {
        if (context == null) return
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PAID_PACKAGE")))
    }

    /**
     * BluetoothAdapter state minus 10: 0 off, 1 turning on, 2 on, 3 turning off; -1 without an
     * adapter.
     */
    @JvmStatic
    fun getBluetoothState(context: Context?): Int {
        val manager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter = manager?.adapter ?: return -1
        return adapter.state % 10
    }

    /**
     * Turns Bluetooth on or off where the system still lets an app do it; otherwise opens the
     * Bluetooth settings.
     */
    @JvmStatic
    fun setBluetoothEnabled(context: Context?, enabled: Boolean) {
        if (context == null) return
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        var done = false
        try {
            if (adapter != null) done = if (enabled) adapter.enable() else adapter.disable()
        } catch (e: SecurityException) {
        }
        if (!done) start(context, Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    /** WifiManager.getWifiState(): 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 unknown. */
    @JvmStatic
    fun getWifiState(context: Context?): Int {
        val manager = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return manager?.wifiState ?: WifiManager.WIFI_STATE_UNKNOWN
    }

    /**
     * Turns Wi-Fi on or off where the system still lets an app do it (before Android 10);
     * otherwise opens the Wi-Fi panel.
     */
    @JvmStatic
    fun setWifiEnabled(context: Context?, enabled: Boolean) {
        if (context == null) return
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        var done = false
        try {
            if (manager != null) done = manager.setWifiEnabled(enabled)
        } catch (e: SecurityException) {
        }
        if (!done) {
            start(context, Intent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Settings.Panel.ACTION_WIFI else Settings.ACTION_WIFI_SETTINGS))
        }
    }

    @JvmStatic
    fun isAutoSyncEnabled(context: Context?): Boolean {
        return ContentResolver.getMasterSyncAutomatically()
    }

    /** Inverts the master auto-sync switch; opens the sync settings if that is refused. */
    @JvmStatic
    fun toggleAutoSync(context: Context?) {
        try {
            ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically())
        } catch (e: SecurityException) {
            if (context != null) start(context, Intent(Settings.ACTION_SYNC_SETTINGS))
        }
    }

    @JvmStatic
    fun isGpsEnabled(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /** Apps can't switch the location provider: opens the location settings. */
    @JvmStatic
    fun toggleGps(context: Context?) {
        if (context == null) return
        start(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @JvmStatic
    fun isAutoRotateEnabled(context: Context?): Boolean {
        if (context == null) return false
        return Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    /** Needs the write-settings grant, which the caller checks first. */
    @JvmStatic
    fun setAutoRotateEnabled(context: Context?, enabled: Boolean) {
        if (context == null) return
        Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (enabled) 1 else 0)
    }

    @JvmStatic
    fun isHapticFeedbackEnabled(context: Context?): Boolean {
        if (context == null) return false
        return Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1
    }

    /** Needs the write-settings grant, which the caller checks first. */
    @JvmStatic
    fun setHapticFeedbackEnabled(context: Context?, enabled: Boolean) {
        if (context == null) return
        Settings.System.putInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, if (enabled) 1 else 0)
    }

    @JvmStatic
    fun isAirplaneModeOn(context: Context?): Boolean {
        if (context == null) return false
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /** Apps can't write the airplane-mode setting: opens its settings screen. */
    @JvmStatic
    fun setAirplaneModeOn(context: Context?, on: Boolean) {
        if (context == null) return
        start(context, Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS))
    }
}
