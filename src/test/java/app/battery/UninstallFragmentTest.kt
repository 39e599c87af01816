/*
 * Robolectric tests that drive the uninstall tool through the tool host, using fake packages
 * installed with ToolTestSupport. The list loads in the background, so each step waits until the
 * grid is visible and then reads the row labels. Buttons and popup menu items are pressed
 * directly, and the started intents are checked on the activity's shadow. The first test covers
 * listing, sorting by size, uninstalling the checked app, opening its details and refreshing. The
 * second presses Uninstall while a refresh is still in progress.
 */
package app.battery

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.packageInfo
import app.battery.ToolTestSupport.rowText
import app.battery.ToolTestSupport.rowTexts
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class UninstallFragmentTest {
    /**
     * Clicks the item at the given position in the most recently shown PopupMenu by calling its
     * click listener. A click that opens the menu must come just before this call; for example,
     * choose(2) picks the third item.
     */
    private fun choose(index: Int) {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
    }

    @Test
    fun listsUserAppsSortsBySizeAndUninstallsTheCheckedOne() {
        // The APK sizes are chosen so that Big (90000) ranks above Notes (4096) once the list is
        // sorted by size.
        install(packageInfo("com.example.notes", "Notes", apkSize = 4096))
        install(packageInfo("com.example.big", "Big", apkSize = 90000))
        // FLAG_SYSTEM marks this package as a system app, and the assertions below expect it to be
        // left out of the list.
        install(packageInfo("com.example.sys", "Sys", flags = ApplicationInfo.FLAG_SYSTEM))
        val activity = openTool(R.string.tools_uninstall)
        val fragment = activity.fragment as UninstallFragment
        // The grid becoming visible is the only sign that the background load has finished.
        idleUntil { fragment.gridView.visibility == View.VISIBLE }
        val labels = rowTexts(fragment.gridView)
        assertTrue(labels.containsAll(listOf("Notes", "Big")))
        assertFalse("Sys" in labels)

        // Sort by size: kept, largest first, with size and date in the summary
        fragment.layout.findViewById<Button>(R.id.button1).performClick()
        // The third item of the sort menu selects sorting by size; the next line checks that its
        // value 2 is stored under "sort" in the activity's preferences.
        choose(2)
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("sort", 0))
        val sorted = rowTexts(fragment.gridView)
        assertTrue(sorted.indexOf("Big") < sorted.indexOf("Notes"))
        val big = sorted.indexOf("Big")
        // Builds a fresh row view (no convertView is passed) so that its summary text can be read.
        val row = fragment.gridView.adapter.getView(big, null, fragment.gridView)
        // The summary must contain 90000 bytes as FormatUtils formats it.
        assertTrue(rowText(row, R.id.textView2).contains(FormatUtils.formatSize(90000)))

        // Check it and Uninstall: one uninstall request, for it
        fragment.gridView.performItemClick(row, big, 0)
        fragment.layout.findViewById<Button>(R.id.button2).performClick()
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.big", uninstall.dataString)
        // Reading a second started activity and getting null shows that exactly one delete request
        // was sent.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // Long press, Details
        fragment.gridView.onItemLongClickListener.onItemLongClick(fragment.gridView, row, big, 0)
        choose(2)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Once it is gone, Refresh drops it
        shadowOf(app.packageManager).removePackage("com.example.big")
        fragment.layout.findViewById<Button>(R.id.button3).performClick()
        // The grid is already visible, so waiting on visibility alone could pass before the reload
        // finishes; the wait also requires the label to be gone.
        idleUntil { fragment.gridView.visibility == View.VISIBLE && "Big" !in rowTexts(fragment.gridView) }
    }

    @Test
    fun uninstallsTheCheckedAppWhileTheListReloads() {
        install(packageInfo("com.example.notes", "Notes"))
        val activity = openTool(R.string.tools_uninstall)
        val fragment = activity.fragment as UninstallFragment
        val grid = fragment.gridView
        idleUntil { grid.visibility == View.VISIBLE }
        val notes = rowTexts(grid).indexOf("Notes")
        grid.performItemClick(grid.adapter.getView(notes, null, grid), notes, 0)

        // Refresh, and Uninstall once the reload has its list but the screen has not taken it in
        val looper = shadowOf(Looper.getMainLooper())
        // Runs any queued main-thread work first, so the check made above is in place before the
        // refresh starts.
        looper.idle()
        fragment.layout.findViewById<Button>(R.id.button3).performClick()
        // Sleeps 25 ms at a time, for up to 400 × 25 ms = 10 s, while the main looper has nothing
        // queued. It stops as soon as the reload posts its result, which leaves that result
        // unhandled when Uninstall is pressed.
        for (i in 0 until 400) if (looper.isIdle) Thread.sleep(25)
        fragment.layout.findViewById<Button>(R.id.button2).performClick()
        // The safe call makes a missing intent fail this assertion instead of throwing a
        // NullPointerException.
        assertEquals("package:com.example.notes", shadowOf(activity).nextStartedActivity?.dataString)
        // Lets the pending reload finish so that the test does not end with work still queued.
        idleUntil { grid.visibility == View.VISIBLE }
    }
}
