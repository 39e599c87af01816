/*
 * Checks the tool that sorts installed user apps by where they can be stored. The test installs
 * four packages through the shared helpers, opens the tool and waits for loading to end. It then
 * reads the three pager tabs and their grids. The second half drives one row of the SD-card grid:
 * a tap must start the system app-details screen for that package, and a long press must offer a
 * popup whose first item starts an uninstall.
 */
package app.battery

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.view.View
import android.widget.PopupMenu
import androidx.viewpager.widget.ViewPager
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.packageInfo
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

@RunWith(RobolectricTestRunner::class)
class App2sdFragmentTest {
    @Test
    fun sortsUserAppsIntoMovableOnSdAndInternalTabs() {
        // FLAG_EXTERNAL_STORAGE marks this app as already on the SD card, so it must show only in
        // the second grid.
        install(packageInfo("com.example.onsd", "OnSd", flags = ApplicationInfo.FLAG_EXTERNAL_STORAGE))
        // With installLocation 0 and no storage flag, this app is expected under Movable. Its
        // apkSize of 5000 bytes is what the size column must show once FormatUtils formats it.
        install(packageInfo("com.example.movable", "Movable", apkSize = 5000).apply { applicationInfo.installLocation = 0 })
        // With installLocation 1, this app is expected on the Phone tab, next to the system app
        // that the last assertion keeps out.
        install(packageInfo("com.example.fixed", "Fixed").apply { applicationInfo.installLocation = 1 })
        install(packageInfo("com.example.sys", "Sys", flags = ApplicationInfo.FLAG_SYSTEM))
        val activity = openTool(R.string.tools_app2sd)
        val fragment = activity.fragment as App2sdFragment
        // The grids fill off the main thread, and the hidden progress bar marks the end of
        // loading; reading the grids earlier could find empty adapters.
        idleUntil { fragment.progressBar1.visibility == View.GONE }

        val pager = fragment.layout.findViewById<ViewPager>(R.id.pager)
        assertEquals(listOf("Movable", "SD card", "Phone"), (0..2).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals(listOf("Movable"), rowTexts(fragment.gridView1))
        assertEquals(listOf(FormatUtils.formatSize(5000)), rowTexts(fragment.gridView1, R.id.textView2))
        assertEquals(listOf("OnSd"), rowTexts(fragment.gridView2))
        assertTrue("Fixed" in rowTexts(fragment.gridView3))
        assertTrue("Sys" !in rowTexts(fragment.gridView3))

        // Tapping an app opens its details; long press offers Uninstall, Switch to, Details
        val grid = fragment.gridView2
        // getView builds a fresh row for position 0, and the click and long-press calls below pass
        // it as the view argument.
        val row = grid.adapter.getView(0, null, grid)
        grid.performItemClick(row, 0, 0)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.example.onsd", details.dataString)
        // The long-press listener is called directly with the same row and position 0.
        grid.onItemLongClickListener.onItemLongClick(grid, row, 0, 0)
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 0 is Uninstall in the order given above, so the intent it starts must carry
        // ACTION_DELETE.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).nextStartedActivity.action)
    }
}
