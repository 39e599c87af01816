/*
 * Builds a settings screen entirely in code, with display, boot, notification and visibility
 * options, and saves each choice as soon as it is clicked. onCreate creates every preference and
 * reads its starting state from the package-named SharedPreferences, from a separate "bootItem"
 * file, or from the enabled state of a broadcast receiver component. It then registers the
 * activity as the one click listener. onPreferenceClick matches the clicked preference by identity
 * and then writes the value, switches the receiver, opens another screen or shows a choice dialog.
 * The companion prefs and editor must be assigned by onCreate before any click handler or
 * onRestart runs, and updateNotification posts or cancels an ongoing notification from the stored
 * flag.
 */
package com.brarilor

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceCategory
import android.preference.PreferenceScreen
import android.provider.Settings
import android.widget.Toast

import com.androidassistant.free.R
import com.tools.tools.ThemeUtils
import com.tools.widget.ClearTask

class SettingsActivity : PreferenceActivity(), Preference.OnPreferenceClickListener {

    lateinit var languagePreference: Preference
    lateinit var showBootTimePreference: CheckBoxPreference
    lateinit var bootPreference: CheckBoxPreference
    lateinit var mutePreference: CheckBoxPreference
    lateinit var notificationPreference: CheckBoxPreference
    lateinit var privacyPolicyPreference: Preference
    lateinit var ignorePreference: Preference
    lateinit var themePreference: Preference
    lateinit var showMainPreference: CheckBoxPreference
    lateinit var screen: PreferenceScreen
    /**
     * The boot option is stored as this receiver's enabled state in the PackageManager, not as a
     * SharedPreferences key.
     */
    lateinit var receiverComponent: ComponentName
    lateinit var pm: PackageManager
    /**
     * Set when mute was unticked while the write-settings permission screen was offered; onRestart
     * reads it and clears it.
     */
    private var muteResetPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyTheme(this)
        // prefs and editor live in the companion, so every instance shares them and each onCreate
        // assigns them again.
        prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        editor = prefs.edit()
        screen = preferenceManager.createPreferenceScreen(this)
        setPreferenceScreen(screen)
        pm = getPackageManager()
        val name = "com.brarilor.MyReceiver"
        receiverComponent = ComponentName(packageName, name)

        // Display settings category
        screen.addPreference(createCategory(R.string.settings_display))

        themePreference = createPreference(R.string.settings_theme)
        themePreference.setOnPreferenceClickListener(this)
        screen.addPreference(themePreference)

        languagePreference = createPreferenceWithSummary(R.string.settings_languagetitle, R.string.settings_languages)
        languagePreference.setOnPreferenceClickListener(this)
        screen.addPreference(languagePreference)
        // End of display settings category

        // Boot settings category
        screen.addPreference(createCategory(R.string.settings_boottitle))

        bootPreference = createCheckBoxPreference(R.string.settings_boot, R.string.settings_boots)
        bootPreference.setOnPreferenceClickListener(this)
        // DEFAULT counts as on, so the box stays ticked until the receiver has been set to any
        // state other than DEFAULT or ENABLED.
        bootPreference.setChecked(
            pm.getComponentEnabledSetting(receiverComponent) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    pm.getComponentEnabledSetting(receiverComponent) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        )
        screen.addPreference(bootPreference)

        mutePreference = createCheckBoxPreference(R.string.settings_bootmete, R.string.settings_bootmetes)
        mutePreference.setOnPreferenceClickListener(this)
        mutePreference.setChecked(prefs.getBoolean("mute", muteDefault))
        screen.addPreference(mutePreference)
        // End of boot settings category

        // Notification settings category
        screen.addPreference(createCategory(R.string.settings_notificationtitle))

        notificationPreference = createCheckBoxPreference(R.string.settings_icon, R.string.settings_icons)
        notificationPreference.setOnPreferenceClickListener(this)
        notificationPreference.setChecked(prefs.getBoolean("notification", notificationDefault))
        screen.addPreference(notificationPreference)

        showBootTimePreference = createCheckBoxPreference(R.string.settings_boottime, R.string.settings_boottimes)
        showBootTimePreference.setOnPreferenceClickListener(this)
        // The boot-time flag lives in its own "bootItem" file and defaults to true, unlike the
        // other flags, which use companion defaults.
        val bootTimePrefs = getSharedPreferences("bootItem", Context.MODE_PRIVATE)
        showBootTimePreference.setChecked(bootTimePrefs.getBoolean("isShow", true))
        screen.addPreference(showBootTimePreference)

        ignorePreference = createPreferenceWithSummary(R.string.settings_autoignore, R.string.settings_autoignores)
        ignorePreference.setOnPreferenceClickListener(this)
        screen.addPreference(ignorePreference)
        // End of notification settings category

        // Show settings category
        screen.addPreference(createCategory(R.string.settings_showtitle))

        showMainPreference = createCheckBoxPreference(R.string.settings_showmain, R.string.settings_showmains)
        showMainPreference.setOnPreferenceClickListener(this)
        showMainPreference.setChecked(prefs.getBoolean("showMain", showMainDefault))
        screen.addPreference(showMainPreference)
        // End of show settings category

        if (!bootPreference.isChecked()) {
            // The two boot-dependent options are greyed out while boot is off; onPreferenceClick
            // keeps the same pairing when boot is toggled.
            mutePreference.setEnabled(false)
            showBootTimePreference.setEnabled(false)
        }
        // This is added straight to the screen after the show category's items, so it is listed
        // last.
        privacyPolicyPreference = createPreference(R.string.settings_privacy)
        privacyPolicyPreference.setOnPreferenceClickListener(this)
        screen.addPreference(privacyPolicyPreference)
    }

    override fun onDestroy() {
        super.onDestroy()
        // dialog holds only the most recently shown dialog, so dismissing it here covers the
        // language, theme or permission dialog, whichever came last.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }

    private var dialog: AlertDialog? = null

    fun createPreference(text: Int): Preference {
        val preference = Preference(this)
        preference.setTitle(text)
        return preference
    }

    fun createPreferenceWithSummary(titleText: Int, summaryText: Int): Preference {
        val preference = Preference(this)
        preference.setTitle(titleText)
        preference.setSummary(summaryText)
        return preference
    }

    fun createCheckBoxPreference(titleText: Int, summaryText: Int): CheckBoxPreference {
        val checkBoxPreference = CheckBoxPreference(this)
        checkBoxPreference.setTitle(titleText)
        checkBoxPreference.setSummary(summaryText)
        return checkBoxPreference
    }

    /**
     * This returns a PreferenceCategory typed as Preference; it is used only as a header with no
     * children, and the items added after it appear below it.
     */
    fun createCategory(titleText: Int): Preference {
        val category = PreferenceCategory(this)
        category.setTitle(titleText)
        return category
    }

    /**
     * By the time this listener runs, a CheckBoxPreference has already flipped its own state, so
     * isChecked() returns the new value. Every branch returns false, and none of these preferences
     * carries an intent.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (preference === bootPreference) {
            if (bootPreference.isChecked()) {
                // DONT_KILL_APP keeps the app running while the
                // receiver is switched.
                pm.setComponentEnabledSetting(receiverComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                mutePreference.setEnabled(true)
                showBootTimePreference.setEnabled(true)
            } else {
                pm.setComponentEnabledSetting(receiverComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                mutePreference.setEnabled(false)
                showBootTimePreference.setEnabled(false)
            }
            // Returning here skips the shared-prefs branches, because the boot setting lives only
            // in the component state.
            return false
        }
        if (preference === mutePreference) {
            if (mutePreference.isChecked()) {
                // Upper-casing lets a brand such as "motorola" match the entry "MOTOROLA" in
                // blockedBrands.
                val uppercase = Build.BRAND.uppercase()
                // On these brands muting needs the write-settings permission first
                if (blockedBrands.contains(uppercase) &&
                    !checkWriteSettings(this)
                ) {
                    // The box is unticked, so false is stored below; onRestart re-ticks it once
                    // the user is back and canWrite is true.
                    mutePreference.setChecked(false)
                    muteResetPending = true
                }
            }
            // commit writes synchronously, so the value is on disk before any other reader of the
            // file looks.
            editor.putBoolean("mute", mutePreference.isChecked()).commit()
        } else if (preference === notificationPreference) {
            val isChecked = notificationPreference.isChecked()
            editor.putBoolean("notification", isChecked).commit()
            // updateNotification reads the flag back from the file rather than taking a parameter,
            // so the commit just above must come first.
            updateNotification(this)
        } else if (preference === showBootTimePreference) {
            val showSharedPreferences = getSharedPreferences("bootItem", Context.MODE_PRIVATE)
            showSharedPreferences.edit().putBoolean("isShow", showBootTimePreference.isChecked()).commit()
        } else if (preference === ignorePreference) {
            // The ignore list opens in ToolsFramageManager, and the fragmentId extra carries the
            // string resource id of its title.
            val intent = Intent(this, ToolsFramageManager::class.java)
            intent.putExtra("fragmentId", R.string.ignorelist_title)
            startActivity(intent)
        } else if (preference === languagePreference) {
            // The checked item is the stored "lauguage" index, and -1 when none is stored leaves
            // nothing checked. Each tap commits at once, so by the time OK kills the app's own
            // process the choice is already saved.
            dialog = AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setSingleChoiceItems(R.array.lauguage, prefs.getInt("lauguage", -1)) { _, which ->
                    editor.putInt("lauguage", which).commit()
                }
                .setNegativeButton(android.R.string.ok) { _, _ -> Process.killProcess(Process.myPid()) }
                .show()
        } else if (preference === showMainPreference) {
            editor.putBoolean("showMain", showMainPreference.isChecked()).commit()
        } else if (preference === themePreference) {
            // The index is captured once, before the dialog opens. OK compares it with the value
            // stored after ThemeUtils.selectTheme ran. For example, if the dialog opened on 1 and
            // the stored value is now 0, the process is killed; if it is still 1, the app keeps
            // running.
            val themeIndex = prefs.getInt("themeIndex", 1)
            dialog = AlertDialog.Builder(this)
                .setTitle(R.string.settings_theme)
                .setSingleChoiceItems(
                    arrayOf(getString(R.string.settings_theme_blue), getString(R.string.settings_theme_gray)),
                    themeIndex
                ) { _, which -> ThemeUtils.selectTheme(this, which) }
                .setNegativeButton(android.R.string.ok) { _, _ ->
                    if (themeIndex != prefs.getInt("themeIndex", 1)) {
                        try {
                            Process.killProcess(Process.myPid())
                        } catch (e: Exception) {
                            // This toast appears only if killProcess throws, and it reuses the
                            // language summary string.
                            Toast.makeText(this, R.string.settings_languages, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .show()
        } else if (preference === privacyPolicyPreference) {
            val intent = Intent(this, PrivacyPolicyActivity::class.java)
            startActivity(intent)
        } else return false
        return false
    }

    /**
     * This runs on any return to the activity while the flag is set. It ticks mute again only when
     * the permission has been granted meanwhile.
     */
    override fun onRestart() {
        super.onRestart()
        // Back from the write-settings screen: turn mute on again if it was granted
        if (muteResetPending) {
            // The flag is cleared first, so a later restart without a permission round-trip leaves
            // mute alone.
            muteResetPending = false
            // canWrite now decides the box either way, and the result is committed even when it
            // stays false.
            mutePreference.setChecked(Settings.System.canWrite(this))
            editor.putBoolean("mute", mutePreference.isChecked()).commit()
        }
    }

    /**
     * When permission is already granted, this returns true and shows nothing. Otherwise it shows
     * a ClearTask dialog carrying an intent to the system write-settings page for this package,
     * keeps that dialog so onDestroy can dismiss it, and returns false.
     */
    fun checkWriteSettings(activity: Activity): Boolean {
        if (!Settings.System.canWrite(activity)) {
            val intent = Intent("android.settings.action.MANAGE_WRITE_SETTINGS")
            intent.setData(Uri.parse("package:" + activity.getPackageName()))
            // NEW_TASK is added because the intent is handed to ClearTask.showDialog, which
            // receives only the activity as a plain argument.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            dialog = ClearTask.showDialog(activity, false, intent, R.string.writesettings_p)
            return false
        }
        return true
    }

    companion object {
        /**
         * These defaults apply only while the matching key is missing from the package-named
         * preferences.
         */
        val muteDefault = false

        val notificationDefault = false

        val showWidgetDefault = true
        /**
         * Reading prefs or editor before some SettingsActivity.onCreate has run throws
         * UninitializedPropertyAccessException; updateNotification opens its own SharedPreferences
         * and so avoids this.
         */
        lateinit var prefs: SharedPreferences

        val showMainDefault = false

        val showServiceDefault = true
        val showLauncherDefault = true

        private val themeCount = 2

        /**
         * Entries are upper case, because the mute handler compares them with the upper-cased
         * Build.BRAND.
         */
        val blockedBrands = arrayOf("MOTOROLA", "SONY")

        /**
         * This works from any Context, since it reads the flag itself instead of using the
         * companion prefs.
         */
        fun updateNotification(context: Context) {
            val prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
            val useNotification = prefs.getBoolean("notification", notificationDefault)
            if (useNotification) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notifications = notificationManager.activeNotifications
                // activeNotifications lists only this app's own notifications. If any is showing,
                // nothing is posted, which avoids a duplicate ongoing notification.
                if (notifications.isNotEmpty()) return
                val channelId = "androidAssistant"
                // Creating a channel with an existing ID is allowed, so this can run on every
                // call; the ID also serves as the visible name.
                val channel = NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.setBypassDnd(true)
                notificationManager.createNotificationChannel(channel)
                val intent = Intent(context, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_FROM_BACKGROUND)
                // Android 12 and later require an explicit mutability flag on a PendingIntent, and
                // request code 0 reuses the same PendingIntent on every post.
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                val notification = Notification.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true).getNotification()

                // The id here and in cancel must match, or turning the option off would leave the
                // notification showing.
                notificationManager.notify(19840113, notification)
            } else {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(19840113)
            }
        }

        /**
         * All writes go through this one editor and are committed right after each put.
         */
        lateinit var editor: SharedPreferences.Editor
    }
}
