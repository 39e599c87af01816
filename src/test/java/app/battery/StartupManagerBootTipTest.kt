/*
 * Tests the dialog shown after boot. The test stores "isShow" and two packages as switched on in
 * the "bootItem" preferences, delivers BOOT_COMPLETED to MyReceiver, and builds the activity that
 * the receiver started. In the dialog, a tap switches one app off and greys its label. The neutral
 * button then switches every app and closes the activity.
 */
package app.battery

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.packageInfo
import com.androidassistant.free.R
import com.brarilor.MyReceiver
import com.brarilor.SartupManagerBootTip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartupManagerBootTipTest {
    /**
     * Each row is a ViewGroup whose second child is the label TextView.
     */
    private fun label(list: ListView, i: Int) = (list.adapter.getView(i, null, list) as ViewGroup).getChildAt(1) as TextView

    @Test
    fun bootListsTheSwitchedOnAppsATapSwitchesOneSwitchAllSwitchesEveryAppAndCloses() {
        install(packageInfo("com.example.alarm", "Alarm"))
        install(packageInfo("com.example.sync", "Sync"))
        val bootItems = app.getSharedPreferences("bootItem", Context.MODE_PRIVATE)
        bootItems.edit().putBoolean("isShow", true).putBoolean("com.example.alarm", true).putBoolean("com.example.sync", true).commit()
        // onReceive is called directly, and the receiver must start the boot-tip activity from the
        // app context.
        MyReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SartupManagerBootTip::class.java.name, intent.component!!.className)
        // The activity is built from the exact intent the receiver started, so any extras it
        // carries arrive.
        val activity = Robolectric.buildActivity(SartupManagerBootTip::class.java, intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.findViewById<ListView>(R.id.listview)
        assertEquals(setOf("Alarm", "Sync"), (0 until list.adapter.count).map { label(list, it).text.toString() }.toSet())

        // Looks up Alarm's position, since the assertion above checks only the set of labels and
        // not their order.
        val alarm = (0..1).first { label(list, it).text == "Alarm" }
        list.performItemClick(null, alarm, 0)
        // Switching an app off removes its key instead of storing false.
        assertFalse(bootItems.contains("com.example.alarm"))
        assertEquals(Color.GRAY, label(list, alarm).currentTextColor)

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The button's effect runs through the main looper, which must be idled before the
        // preferences are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Alarm was off and is now on, while Sync was on and is now removed, so each app's state
        // is inverted.
        assertTrue(bootItems.getBoolean("com.example.alarm", false))
        assertFalse(bootItems.contains("com.example.sync"))
        assertTrue(activity.isFinishing)
    }
}
