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
    private fun label(list: ListView, i: Int) = (list.adapter.getView(i, null, list) as ViewGroup).getChildAt(1) as TextView

    @Test
    fun tapSwitchesOneAppAndGreysItSwitchAllSwitchesEveryAppAndCloses() {
        install(packageInfo("com.example.alarm", "Alarm"))
        install(packageInfo("com.example.sync", "Sync"))
        val bootItems = app.getSharedPreferences("bootItem", Context.MODE_PRIVATE)
        bootItems.edit().putBoolean("com.example.sync", true).commit()
        val intent = Intent(app, SartupManagerBootTip::class.java)
            .putStringArrayListExtra("packageNameList", arrayListOf("com.example.alarm", "com.example.sync"))
        val activity = Robolectric.buildActivity(SartupManagerBootTip::class.java, intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.findViewById<ListView>(R.id.listview)
        assertEquals(listOf("Alarm", "Sync"), (0..1).map { label(list, it).text.toString() })

        list.performItemClick(null, 0, 0)
        assertTrue(bootItems.getBoolean("com.example.alarm", false))
        assertEquals(Color.GRAY, label(list, 0).currentTextColor)

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(bootItems.contains("com.example.alarm") || bootItems.contains("com.example.sync"))
        assertTrue(activity.isFinishing)
    }
}
