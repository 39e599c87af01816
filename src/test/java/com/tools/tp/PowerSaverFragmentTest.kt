/*
 * Drives the battery-saver tool under Robolectric. It reads each tile's state from the tint of the
 * top drawable on a freshly built grid cell. It then checks that the tint changes when a tile is
 * tapped and when a Wi-Fi state broadcast arrives. The receiver export check is switched on by a
 * system property before the tool opens and cleared after each test, so it applies only inside
 * this test.
 */
package com.tools.tp

import android.graphics.PorterDuffColorFilter
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.widget.GridView
import android.widget.TextView
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.setWriteSettings
import com.androidassistant.free.R
import com.tools.tools.ThemeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerSaverFragmentTest {
    /**
     * Builds a new cell for the position rather than reading the on-screen child, so the tint
     * reflects the adapter's current state. Index 1 of compoundDrawables is the top drawable, and
     * its filter must be a PorterDuffColorFilter or the cast throws.
     */
    private fun tint(grid: GridView, position: Int) =
        ((grid.adapter.getView(position, null, grid) as TextView).compoundDrawables[1].colorFilter as PorterDuffColorFilter).color

    @After
    fun stopValidating() {
        // Cleared so the export-flag check does not carry into later tests run in the same JVM.
        System.clearProperty("robolectric.validateReceiverExportFlags")
    }

    @Test
    fun opensOnAndroid14AndTilesFollowTheSettings() {
        // Android 14 refuses a runtime receiver registered without an exported flag
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        setWriteSettings(true)
        // Rotation starts at 0, which is why tile 5 must first show the unselected tint and a tap
        // must turn the setting to 1.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        val activity = openTool(R.string.tools_savebattery)
        val grid = activity.findViewById<GridView>(R.id.list)
        val on = ThemeUtils.getAttrColor(activity, R.attr.color_imagetint_selected)
        val off = ThemeUtils.getAttrColor(activity, R.attr.color_imagetint_unselected)
        assertEquals(12, grid.adapter.count)

        // Tapping auto-rotate switches it and the tile shows the new state
        assertEquals(off, tint(grid, 5))
        grid.performItemClick(grid.adapter.getView(5, null, grid), 5, 0)
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        assertEquals(on, tint(grid, 5))

        // The Wi-Fi tile follows the system broadcast
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
        // The broadcast is queued on the main looper, and idling it runs the receiver before the
        // tint is read; the same holds for the second broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(on, tint(grid, 1))
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(off, tint(grid, 1))
    }
}
