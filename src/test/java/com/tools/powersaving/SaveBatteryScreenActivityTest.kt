/*
 * Opens the screen-brightness dialog with write-settings access first denied, then granted.
 * Without the grant, the screen asks for it and sends the user to the write-settings page. With
 * the grant, the slider starts from the system brightness and the auto box writes the brightness
 * mode at once. OK writes the slider value and closes the screen.
 */
package com.tools.powersaving

import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.setWriteSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import com.androidassistant.free.R

@RunWith(RobolectricTestRunner::class)
class SaveBatteryScreenActivityTest {
    @Test
    fun withoutWriteSettingsPromptsForIt() {
        setWriteSettings(false)
        val activity = Robolectric.buildActivity(SaveBatteryScreenActivity::class.java).setup().get()
        // The prompt's positive button leads to the system page for the grant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun sliderKeepsAMinimumAndOkWritesTheBrightness() {
        setWriteSettings(true)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        // Mode 0 is manual brightness, so only the box below turns automatic on.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
        val activity = Robolectric.buildActivity(SaveBatteryScreenActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        val slider = dialog.findViewById<SeekBar>(R.id.slider1)
        assertEquals(128, slider.progress)

        // The auto box switches automatic brightness at once
        dialog.findViewById<CheckBox>(R.id.autoBrigness).performClick()
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))

        // 3 is below the floor of 10, so the slider snaps up to 10.
        slider.progress = 3
        assertEquals(10, slider.progress)
        // OK writes the clamped 10 and finishes the activity.
        dialog.findViewById<Button>(R.id.button1).performClick()
        assertEquals(10, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertTrue(activity.isFinishing)
    }
}
