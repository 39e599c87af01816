/*
 * Runs the RAM booster activity end to end under Robolectric. It installs fake apps, marks them as
 * recently used, walks the activity through its permission prompts and follows the screens it
 * starts while stopping apps. Each nextStartedActivity read removes one started intent from the
 * queue, so the assertions must follow the order in which the activity starts them. The second
 * test checks the usage-access prompt and the theme picked when settings are left at their
 * defaults.
 */
package com.tools.widget

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.provider.Settings
import assistant.cleanassistant.IgnoreFragment
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.enableAccessibilityService
import app.battery.ToolTestSupport.finishStep
import app.battery.ToolTestSupport.installApp
import app.battery.ToolTestSupport.setUsageAccess
import app.battery.ToolTestSupport.used
import com.androidassistant.free.R
import com.brarilor.ToolsFramageManager
import com.tools.tools.FormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import lists.ProcessLists

@RunWith(RobolectricTestRunner::class)
class ClearTaskTest {
    @Test
    fun boostsRecentAppsLeavingIgnoredSystemAndLauncherApps() {
        // There are four candidates: Chat has an 8192-byte APK, Kept goes on the ignore list, Sys
        // carries FLAG_SYSTEM and Home answers the HOME intent. Chat is therefore the only one the
        // run is expected to stop.
        installApp("com.example.chat", "Chat", apkSize = 8192)
        installApp("com.example.kept", "Kept")
        installApp("com.example.sys", "Sys", flags = ApplicationInfo.FLAG_SYSTEM)
        installApp("com.example.home", "Home")
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("com.example.home", "com.example.home.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })
        IgnoreFragment.saveIgnored(app, "Kept", "com.example.kept")
        // The app's own package is marked as used too, so it appears among recent apps and the run
        // must pass over it.
        for (pkg in listOf("com.example.chat", "com.example.kept", "com.example.sys", "com.example.home", app.packageName)) used(pkg)
        setUsageAccess(true)
        ProcessLists.systemApps = null // a fresh process loads the lists again

        // Without the accessibility service, the prompt opens the accessibility settings
        val controller = Robolectric.buildActivity(ClearTask::class.java).setup()
        val activity = controller.get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Back with it enabled, the run force-stops only Chat
        enableAccessibilityService()
        // Pausing and resuming the controller plays the return from the accessibility settings;
        // the run's first screen is started only after this resume.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("package:com.example.chat", shadowOf(activity).nextStartedActivity.dataString)
        finishStep()
        // After Chat's step, the next intent targets com.android.settings rather than another
        // installed app's package.
        assertEquals("package:com.android.settings", shadowOf(activity).nextStartedActivity.dataString)
        finishStep()

        // The booster dialog with the count and size; the widget is told to refresh
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The count argument is "1\n" for the single stopped app, and the size is Chat's 8192-byte
        // APK formatted by FormatUtils plus a newline. The whole message starts with a newline.
        assertEquals("\n" + app.getString(R.string.status_clear_ram, "1\n", FormatUtils.formatSize(8192) + "\n"), shadowOf(dialog).message.toString())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == MyWidget.action })
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ToolsFramageManager::class.java.name, next.component!!.className)
        // The negative button leads to the ignore list, opened as a ToolsFramageManager screen
        // chosen by the fragmentId extra.
        assertEquals(R.string.ignorelist_title, next.getIntExtra("fragmentId", 0))
    }

    @Test
    fun withoutUsageAccessPromptsForItInTheSettingsDefaultTheme() {
        setUsageAccess(false)
        val activity = Robolectric.buildActivity(ClearTask::class.java).setup().get()
        // callGetThemeResId gives the theme the activity set on itself, which is BaseAppTheme_1
        // when the settings are left at their defaults.
        assertEquals(R.style.BaseAppTheme_1, shadowOf(activity).callGetThemeResId())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
