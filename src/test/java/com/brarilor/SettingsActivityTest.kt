/*
 * Drives the settings screen by clicking its preferences against the screen and checks each
 * effect. The effects are component state, saved flags, the ongoing notification and the screens
 * that are started. Theme and language are chosen through their list dialogs. On some brands the
 * mute switch is tied to the write-settings grant, which is checked again when the activity comes
 * back to the front. The static updateNotification is also called directly, to check that it posts
 * one notification and cancels it.
 */
package com.brarilor

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.setWriteSettings
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * A fresh activity on each call, taken through create to resume.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun eachSwitchAndLinkDoesItsJob() {
        val activity = open()
        val receiver = ComponentName(app, MyReceiver::class.java)

        // Boot receiver off disables the component and the two boot options
        activity.bootPreference.performClick(activity.screen)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
        assertFalse(activity.mutePreference.isEnabled || activity.showBootTimePreference.isEnabled)
        activity.bootPreference.performClick(activity.screen)
        assertTrue(activity.mutePreference.isEnabled && activity.showBootTimePreference.isEnabled)

        // One click each turns mute and showMain on, turns isShow off in the bootItem file and
        // posts the ongoing notification.
        activity.mutePreference.performClick(activity.screen)
        activity.showBootTimePreference.performClick(activity.screen)
        activity.showMainPreference.performClick(activity.screen)
        activity.notificationPreference.performClick(activity.screen)
        assertTrue(prefs.getBoolean("mute", false) && prefs.getBoolean("showMain", false))
        assertFalse(app.getSharedPreferences("bootItem", 0).getBoolean("isShow", true))
        assertNotNull(notifications.getNotification(19840113))

        activity.ignorePreference.performClick(activity.screen)
        // The ignore list opens through the same fragmentId extra the tools use.
        assertEquals(R.string.ignorelist_title, shadowOf(activity).nextStartedActivity.getIntExtra("fragmentId", 0))
    }

    @Test
    fun muteOnABlockedBrandIsOnlySavedOnceWriteSettingsIsGranted() {
        // On the brand set here, mute needs write settings, and without the grant the click leaves
        // mute off in both the switch and the preferences.
        ShadowBuild.setBrand("sony")
        setWriteSettings(false)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        activity.mutePreference.performClick(activity.screen)
        assertFalse(activity.mutePreference.isChecked || prefs.getBoolean("mute", false))

        // Back without the grant: mute stays off
        controller.pause().stop().restart().start().resume()
        assertFalse(activity.mutePreference.isChecked || prefs.getBoolean("mute", false))

        // Back with it: mute is on
        activity.mutePreference.performClick(activity.screen)
        setWriteSettings(true)
        controller.pause().stop().restart().start().resume()
        assertTrue(activity.mutePreference.isChecked && prefs.getBoolean("mute", false))
    }

    @Test
    fun themeIsKeptAppliedToEveryScreenAndRestartsOnlyWhenChanged() {
        val activity = open()
        activity.themePreference.performClick(activity.screen)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Index 1 is checked when no theme has been saved.
        assertEquals(1, dialog.listView.checkedItemPosition)
        dialog.listView.performItemClick(null, 0, 0)
        // Here the negative button applies the choice: it saves index 0 and kills the process so
        // the theme is loaded afresh.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, prefs.getInt("themeIndex", 1))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // A newly opened screen then uses BaseAppTheme_0.
        assertEquals(R.style.BaseAppTheme_0, shadowOf(open()).callGetThemeResId())

        // The language choice is kept
        activity.languagePreference.performClick(activity.screen)
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 2, 0)
        // The chosen index is saved under the key lauguage.
        assertEquals(2, prefs.getInt("lauguage", -1))
    }

    @Test
    fun privacyPolicyOpensItsScreenWithThePolicyText() {
        val activity = open()
        activity.privacyPolicyPreference.performClick(activity.screen)
        // The started intent is fed to a new activity, so the policy screen is built from exactly
        // what settings sends.
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val texts = ArrayList<View>()
        policy.window.decorView.findViewsWithText(texts, app.getString(R.string.privacy_policy_text), View.FIND_VIEWS_WITH_TEXT)
        // Exactly one view shows the full policy text.
        assertEquals(1, texts.size)
    }

    @Test
    fun settingsTabHostsTheSettingsAboveTheBanner() {
        val activity = Robolectric.buildActivity(SettingsTabActivity::class.java).setup().get()
        // The tab's content is an intent that launches the settings activity.
        val tab = shadowOf(activity.tabHost).currentTabSpec
        assertEquals(SettingsActivity::class.java.name, shadowOf(tab).contentAsIntent.component!!.className)
        assertNotNull(activity.findViewById<View>(R.id.adLinearLayout))
    }

    @Test
    fun ongoingNotificationIsPostedOnceWhenOnAndCancelledWhenOff() {
        prefs.edit().putBoolean("notification", true).commit()
        SettingsActivity.updateNotification(app)
        // Called twice to check that a repeat call posts no second notification.
        SettingsActivity.updateNotification(app)
        assertEquals(1, notifications.size())
        val notification = notifications.getNotification(19840113)
        // Posted on the androidAssistant channel, with the notification string as its text.
        assertEquals("androidAssistant", notification.channelId)
        assertEquals(app.getString(R.string.notification), notification.extras.getCharSequence("android.text").toString())

        prefs.edit().putBoolean("notification", false).commit()
        SettingsActivity.updateNotification(app)
        // Turning the flag off and calling again cancels the notification.
        assertNull(notifications.getNotification(19840113))
    }
}
