/*
 * Tests the tool that lists apps with boot receivers. Three packages get a BOOT_COMPLETED receiver
 * registered with the package manager, and one of them is a system app. Before the tool opens,
 * Sync is stored as enabled in "bootItem" and a notification is posted. The test checks that
 * opening leaves no notification, that the apps split into User and System tabs with enabled ones
 * first, and that a tap toggles the stored entry.
 */
package app.battery

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.GridView
import androidx.viewpager.widget.ViewPager
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.bootReceiver
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.packageInfo
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupManagerFragmentTest {
    /**
     * Reads labels from the adapter's AppItem models rather than from built views.
     */
    private fun labels(grid: GridView) =
        (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as StartupManagerFragment.AppItem).label }

    @Test
    fun listsBootReceiversInUserAndSystemTabsAndKeepsEachCheckbox() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val pm = shadowOf(app.packageManager)
        // bootReceiver builds the ResolveInfo that a broadcast query returns for the package.
        // install returns the same PackageInfo, so the calls nest.
        pm.addResolveInfoForIntent(boot, bootReceiver(install(packageInfo("com.example.alarm", "Alarm"))))
        pm.addResolveInfoForIntent(boot, bootReceiver(install(packageInfo("com.example.sync", "Sync"))))
        pm.addResolveInfoForIntent(boot, bootReceiver(install(packageInfo("com.example.clock", "Clock", flags = ApplicationInfo.FLAG_SYSTEM))))
        val bootItems = app.getSharedPreferences("bootItem", Context.MODE_PRIVATE)
        // Only Sync starts out enabled, which puts it first in the user tab.
        bootItems.edit().putBoolean("com.example.sync", true).commit()
        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification is posted under this id before opening, and the check after loading
        // expects none to remain.
        nm.notify(840113, Notification.Builder(app, "boot").setSmallIcon(android.R.drawable.sym_def_app_icon).build())

        val fragment = openTool(R.string.tools_startup).fragment as StartupManagerFragment
        val pager = fragment.layout.findViewById<ViewPager>(R.id.pager)
        // Each pager page holds its own grid under the same id; the test takes child 0 as User and
        // child 1 as System.
        val user = (pager.getChildAt(0) as View).findViewById<GridView>(R.id.listView1)
        val system = (pager.getChildAt(1) as View).findViewById<GridView>(R.id.listView1)
        // All three conditions must hold, because the pager and both grids fill off the main
        // thread.
        idleUntil { pager.visibility == View.VISIBLE && user.adapter != null && system.adapter != null }
        assertEquals(0, shadowOf(nm).size())
        assertEquals(listOf("User", "System"), (0..1).map { pager.adapter!!.getPageTitle(it).toString() })
        // Enabled apps first, then by label
        assertEquals(listOf("Sync", "Alarm", app.getString(R.string.app_name)), labels(user))
        // Clock has FLAG_SYSTEM, so it appears only in the System tab.
        assertEquals(listOf("Clock"), labels(system))

        // Tapping a row switches its checkbox, kept in "bootItem"
        user.performItemClick(user.adapter.getView(1, null, user), 1, 0)
        assertTrue(bootItems.getBoolean("com.example.alarm", false))
        // Row 0 is still Sync; a tap switches it off, which removes its key.
        user.performItemClick(user.adapter.getView(0, null, user), 0, 0)
        assertFalse(bootItems.contains("com.example.sync"))
    }
}
