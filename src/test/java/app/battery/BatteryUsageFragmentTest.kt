/*
 * Tests the tool that splits foreground time among installed apps. The first test records usage
 * for two apps, waits for both rows and checks each row's percentage. It then drives the Refresh
 * and Power usage buttons and the popup shown on a tap. The second test refuses usage access and
 * expects a dialog whose OK opens the system usage-access settings. The third places the usage in
 * a stats window that ended before a simulated deep sleep, and expects the app to still be listed.
 */
package app.battery

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.PopupMenu
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.confirm
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.packageInfo
import app.battery.ToolTestSupport.setUsageAccess
import app.battery.ToolTestSupport.used
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatteryUsageFragmentTest {
    @Test
    fun showsEachAppsShareOfForegroundTime() {
        install(packageInfo("com.example.game", "Game"))
        install(packageInfo("com.example.reader", "Reader"))
        // 1,800,000 ms is 30 minutes and 600,000 ms is 10 minutes. Out of the 40-minute total they
        // give 30/40 = 75.00% and 10/40 = 25.00%, the strings asserted below.
        used("com.example.game", 1_800_000)
        used("com.example.reader", 600_000)
        val activity = openTool(R.string.tools_batteryuse)
        val fragment = activity.fragment as BatteryUsageFragment
        val grid = fragment.layout.findViewById<android.widget.GridView>(R.id.listView1)
        // The list fills off the main thread, so the test waits until the grid is shown and holds
        // both apps.
        idleUntil { grid.visibility == View.VISIBLE && grid.adapter.count == 2 }
        // Rows are read as the adapter's ProcessInfo items rather than as built views, so label
        // and power are the item's own strings.
        val rows = (0 until 2).map { grid.adapter.getItem(it) as BatteryUsageFragment.ProcessInfo }
        assertEquals(listOf("Game" to "75.00%", "Reader" to "25.00%"), rows.map { it.label to it.power })

        // Refresh reloads; Power usage opens the system screen
        fragment.layout.findViewById<Button>(R.id.button2).performClick()
        // This is the same wait as after opening, so the reload is complete before the next button
        // is pressed.
        idleUntil { grid.visibility == View.VISIBLE && grid.adapter.count == 2 }
        fragment.layout.findViewById<Button>(R.id.button1).performClick()
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).nextStartedActivity.action)

        // Tapping offers Kill, Switch to, Uninstall, Details
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 0)
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(4, popup.menu.size())
        // In the order Kill, Switch to, Uninstall, Details, item 2 is Uninstall, and its intent
        // data must name the tapped package.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        assertEquals("package:com.example.reader", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun withoutUsageAccessPromptsToGrantIt() {
        setUsageAccess(false)
        val activity = openTool(R.string.tools_batteryuse)
        // confirm presses OK on the latest dialog, which here must be the usage-access prompt.
        confirm()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun countsUseFromBeforeTheDeviceSlept() {
        install(packageInfo("com.example.game", "Game"))
        // Used in its first hour after boot, then the device slept for five hours
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // The device then sleeps for five hours, so the usage lies well before the moment the tool
        // loads.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(5))
        val now = System.currentTimeMillis()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStats().apply {
            mPackageName = "com.example.game"
            mTotalTimeInForeground = 1_800_000
            // The window covers the first hour after boot: it runs from six hours before now to
            // five hours before now, ending as the sleep began.
            mBeginTimeStamp = now - 6 * 3_600_000
            mEndTimeStamp = now - 5 * 3_600_000
            mLastTimeUsed = mEndTimeStamp
        })
        val grid = (openTool(R.string.tools_batteryuse).fragment as BatteryUsageFragment).layout.findViewById<GridView>(R.id.listView1)
        idleUntil { grid.visibility == View.VISIBLE }
        // A single row means the use from before the sleep was counted.
        assertEquals(1, grid.adapter.count)
    }
}
