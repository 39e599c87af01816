/*
 * Runs the main screen under Robolectric and checks its two tabs, its more menu and its back-key
 * exit. Each test builds the activity through start, which keeps the controller so the shared
 * teardown can pause it. The status tab fills in and refreshes on its own, so it is watched with
 * idleUntil rather than a single looper drain. Device state the screen reads is faked before or
 * between steps: battery broadcasts, installed apps, usage stats and usage access. Results are
 * read from started intents, toasts, dialogs and preferences.
 */
package com.brarilor

import android.app.AlertDialog
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.enableAccessibilityService
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.installApp
import app.battery.ToolTestSupport.setUsageAccess
import assistant.cleanassistant.TaskManager
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import com.tools.widget.ClearTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kept only for teardown; it stays null if a test fails before start, which the safe call in
     * stop allows for.
     */
    private var controller: ActivityController<MainActivity>? = null

    private fun start(intent: Intent = Intent()): MainActivity {
        // setClass keeps any extras the caller added, so an index extra reaches the activity;
        // setup takes it through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        return controller!!.get()
    }

    // onPause stops the status tab's refresh loop
    @After
    fun stop() {
        controller?.pause()
    }

    @Test
    fun launchShowsStatusAndProcessesTabsStartingAtIndex() {
        val activity = start(Intent().putExtra("index", 1))
        // A toast is expected right at launch, before any tab is touched.
        assertTrue(ShadowToast.getLatestToast() != null)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(listOf("Status", "Processes"), (0 until 2).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        // The status tab fills in asynchronously, so the test polls until its loop is running and
        // the status view is shown.
        idleUntil { activity.statusTab.isRunning && activity.statusTab.status.visibility == View.VISIBLE }
        pager.currentItem = 1
        // Leaving the status tab stops its loop straight away, with no looper idle in between.
        assertFalse(activity.statusTab.isRunning)
    }

    @Test
    fun statusTabShowsBatteryAndOpensBoostAndTools() {
        val activity = start()
        val status = activity.statusTab.layout
        idleUntil { status.findViewById<View>(R.id.nestedScrollView).visibility == View.VISIBLE }
        // Temperature arrives in tenths of a degree and voltage in millivolts: 315 is shown as
        // 31°C and 4123 as 4.1V.
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123))
        shadowOf(Looper.getMainLooper()).idle()
        val tem = status.findViewById<TextView>(R.id.textView4)
        val vol = status.findViewById<TextView>(R.id.textView44)
        assertEquals("31°C" to "4.1V", tem.text.toString() to vol.text.toString())
        tem.performClick()
        vol.performClick()
        // Each tap flips its unit: 31 × 9/5 + 32 = 87.8 is shown as 87°F, and the voltage switches
        // to the raw millivolt value.
        assertEquals("87°F" to "4123mV", tem.text.toString() to vol.text.toString())
        // The Fahrenheit choice is kept by clearing isC in the app's default preferences.
        assertFalse(app.getSharedPreferences(app.packageName, 0).getBoolean("isC", true))

        status.findViewById<View>(R.id.linearLayout1).performClick()
        val boost = shadowOf(activity).nextStartedActivity
        // The boost tile opens the clean-task screen with isHome set to true.
        assertEquals(ClearTask::class.java.name to true, boost.component!!.className to boost.getBooleanExtra("isHome", false))

        val tools = status.findViewById<LinearLayout>(R.id.toolsContainer).getChildAt(0) as GridView
        // The fifth tool in the grid is system info, which is opened through a fragmentId extra.
        tools.performItemClick(tools.adapter.getView(4, null, tools), 4, 4)
        assertEquals(R.string.tools_systeminfo, shadowOf(activity).nextStartedActivity.getIntExtra("fragmentId", 0))

        val rows = status.findViewById<LinearLayout>(R.id.linearLayout_storage)
        // The first storage row's icon opens the file manager at the first storage root.
        rows.getChildAt(0).findViewById<View>(R.id.imageView).performClick()
        val files = shadowOf(activity).nextStartedActivity
        assertEquals(R.string.tools_fileManager, files.getIntExtra("fragmentId", 0))
        assertEquals(com.tools.tools.ThemeUtils.getStorageList(activity)[0].absolutePath, files.getStringExtra("path"))
    }

    @Test
    fun processesTabListsRecentAppsWithApkSizeInBytes() {
        // Usage access starts denied, so the tab must show its access panel in place of the list.
        setUsageAccess(false)
        val activity = start(Intent().putExtra("index", 1))
        val tab = activity.processTab
        val access = tab.layout.findViewById<LinearLayout>(R.id.access)
        val list = tab.gridView.parent as View
        // The wait also covers the end of the refresh, so later steps do not overlap one still
        // running.
        idleUntil { access.visibility == View.VISIBLE && !tab.refreshing }
        assertEquals(View.VISIBLE to View.GONE, access.findViewById<View>(R.id.linearLayout).visibility to list.visibility)
        access.findViewById<Button>(R.id.button1).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // a launchable app, used since boot, whose APK is 2 MB
        val pkg = "com.example.notes"
        installApp(pkg, "Notes", apkSize = 2 * 1024 * 1024)
        // The usage record gives the app 60 seconds in the foreground and an end time far in the
        // future.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            UsageStats().apply { mPackageName = pkg; mTotalTimeInForeground = 60_000; mEndTimeStamp = Long.MAX_VALUE / 2 })
        setUsageAccess(true)
        tab.refresh(false)
        // One row for the one app with usage, the access panel hidden and the refresh finished.
        idleUntil { tab.adapter.count == 1 && access.visibility == View.GONE && !tab.refreshing }
        assertEquals(View.VISIBLE, list.visibility)
        val row = tab.adapter.getView(0, null, tab.gridView)
        assertEquals("Notes", row.findViewById<TextView>(R.id.textView1).text.toString())
        // The second line ends with the APK size formatted from bytes, which here is 2 × 1024 ×
        // 1024 = 2097152.
        assertTrue(row.findViewById<TextView>(R.id.textView2).text.endsWith(" " + FormatUtils.formatSize(2L * 1024 * 1024)))

        // tapping the row unchecks it, and that is kept
        tab.gridView.performItemClick(row, 0, 0)
        // Unchecking is stored under the package name in the app's default preferences, where a
        // missing entry reads as checked.
        assertFalse(app.getSharedPreferences(app.packageName, 0).getBoolean(pkg, true))
    }

    @Test
    fun killSelectedRunsWithTheTaskType() {
        enableAccessibilityService()
        val activity = start(Intent().putExtra("index", 1))
        // The tab is left to finish its first refresh, so the click acts on a settled list with
        // nothing selected.
        idleUntil { !activity.processTab.refreshing }
        activity.processTab.layout.findViewById<Button>(R.id.button1).performClick()
        // nothing is checked: the task run says so (a cache run would say "no caches")
        assertEquals(app.getString(R.string.task_noapps), ShadowToast.getTextOfLatestToast())
        // With nothing to stop, the activity stays open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun moreMenuOpensSettingsAndHelpOffersRemoveAds() {
        val activity = start()
        activity.findViewById<View>(R.id.menu_more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Item 0 opens settings and item 1 opens the help dialog; both are driven through the
        // popup's own listener.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(0))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(1))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // The help text carries the installed version name and version code.
        assertTrue(shadowOf(dialog).message.contains("${info.versionName} build ${info.versionCode}"))
        // The positive button starts a view intent for the store page checked below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.androidassistant.paid",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    /** Runs [block], which must end in System.exit, and gives the exit status. */
    private fun exitStatus(block: () -> Unit): Int {
        var status: Int? = null
        // Every permission check is let through and only exit is trapped: the code is recorded,
        // and the throw keeps the test JVM running.
        val trap = object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit")
            }
        }
        System.setSecurityManager(trap)
        try {
            block()
        } catch (e: SecurityException) {
        } finally {
            // The trap is removed in finally, so later tests are not left under it even if block
            // throws something else.
            System.setSecurityManager(null)
        }
        // This fails with a null-pointer error when block returned without calling exit.
        return status!!
    }

    @Test
    fun backWithoutInterstitialFinishesResettingTheRunTypeAndExits() {
        val activity = start()
        // A run type is set first so the test can see back reset it to -1.
        TaskManager.setAccessibilityType(activity, TaskManager.TYPE_TASK)
        // With no interstitial loaded, back exits with status 0.
        val status = exitStatus { activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        assertEquals(0, status)
        assertEquals(-1, TaskManager.getAccessibilityType(activity))
    }
}
