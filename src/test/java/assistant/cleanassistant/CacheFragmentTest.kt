/*
 * Robolectric tests for the cache cleaner. The first test checks that, without usage access, the
 * panel's button opens the usage access settings. The second registers fake StorageStats cache
 * sizes for the installed packages and enables usage access and the accessibility service. It then
 * checks which apps are listed, sorting, check all, and clearing the checked app through the
 * accessibility steps with a summary toast. Reopening the tool right after the clear must show no
 * list.
 */
package assistant.cleanassistant

import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.enableAccessibilityService
import app.battery.ToolTestSupport.finishStep
import app.battery.ToolTestSupport.setUsageAccess
import app.battery.ToolTestSupport.installApp
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.rowTexts
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CacheFragmentTest {
    /**
     * Builds a fresh view for every adapter position so that the checkbox states can be read.
     */
    private fun rows(grid: GridView) = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }

    @Test
    fun withoutUsageAccessThePanelOpensItsSettings() {
        setUsageAccess(false)
        val activity = openTool(R.string.tools_cache)
        idleUntil { activity.findViewById<View>(R.id.linearLayout_usage) != null }
        activity.findViewById<View>(R.id.linearLayout_usage).findViewById<Button>(R.id.button1).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun listsBigCachesSortsAndClearsTheCheckedOnes() {
        // Only Big and Huge are expected in the list. Small's 50000 bytes and the 800000 bytes of
        // com.android.vending are both left out.
        val cacheBytes = mapOf("com.example.big" to 300_000L, "com.example.small" to 50_000L,
            "com.example.huge" to 900_000L, "com.android.vending" to 800_000L)
        installApp("com.example.big", "Big")
        installApp("com.example.small", "Small")
        installApp("com.example.huge", "Huge")
        installApp("com.android.vending", "Store")
        val stats = shadowOf(app.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager)
        for (info in app.packageManager.getInstalledPackages(0))
            // Every installed package gets stats, and packages not in the map get 0 cache bytes.
            stats.addStorageStats(StorageManager.UUID_DEFAULT, info.packageName, Process.myUserHandle(),
                StorageStats().apply { this.cacheBytes = cacheBytes[info.packageName] ?: 0 })
        setUsageAccess(true)
        enableAccessibilityService()

        val activity = openTool(R.string.tools_cache)
        val grid = activity.findViewById<GridView>(R.id.gridView)
        idleUntil { grid.adapter.count == 2 }
        assertEquals(listOf("Big", "Huge"), rowTexts(grid))
        assertEquals(FormatUtils.formatSize(300_000), rowTexts(grid, R.id.textView3)[0])

        // Sort by size, kept
        activity.findViewById<Button>(R.id.button2).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The second menu item sorts by size, which puts Huge (900000) before Big (300000).
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        assertEquals(listOf("Huge", "Big"), rowTexts(grid))

        // Uncheck all, then Check all
        val checkAll = activity.findViewById<Button>(R.id.button3)
        // Two presses end with nothing checked and a third checks every row, so the button
        // switches between the two states.
        checkAll.performClick()
        checkAll.performClick()
        assertTrue(rows(grid).none { it.findViewById<CheckBox>(R.id.checkBox1).isChecked })
        checkAll.performClick()
        assertTrue(rows(grid).all { it.findViewById<CheckBox>(R.id.checkBox1).isChecked })

        // Big unchecked stays unchecked; Clear runs the cache type on Huge only
        rows(grid)[1].findViewById<CheckBox>(R.id.checkBox1).performClick()
        assertTrue(CacheFragment.isPackageMarked("com.example.big"))
        activity.findViewById<Button>(R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TaskManager.TYPE_CACHE, TaskManager.getAccessibilityType(app))
        // Clear records TYPE_CACHE as the accessibility type and opens only Huge's package.
        assertEquals("package:com.example.huge", shadowOf(activity).nextStartedActivity.dataString)
        // Finishing two steps ends the run, and the toast then reports one app and 900000 bytes.
        finishStep()
        finishStep()
        assertEquals(app.getString(R.string.status_cachecount, "1", FormatUtils.formatSize(900_000)), ShadowToast.getTextOfLatestToast())

        // No new scan for an hour after a clear
        val again = openTool(R.string.tools_cache)
        idleUntil { again.findViewById<View>(R.id.textView1).visibility == View.VISIBLE }
        // Right after the clear, the reopened tool shows textView1 and an empty grid instead of
        // scanning again.
        assertEquals(0, again.findViewById<GridView>(R.id.gridView).adapter.count)
    }
}
