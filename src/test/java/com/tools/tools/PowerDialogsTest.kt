/*
 * Opens the power saver tool, taps three of its tiles and checks the dialogs they open and the
 * system settings they write. tap opens a fresh tool each time and idles the looper, so the dialog
 * is up before the test looks for it. choose clicks a list row using a real row view. Each write
 * is read back from Settings.System, the AudioManager or the app's default preferences.
 */
package com.tools.tools

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.setWriteSettings
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The power saver's screen timeout, volume and ringer mode tiles and the dialogs they open. */
@RunWith(RobolectricTestRunner::class)
class PowerDialogsTest {
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun tap(tile: Int) {
        val grid = openTool(R.string.tools_savebattery).findViewById<GridView>(R.id.list)
        // A real row view is passed, so the click listener gets the same view a user's tap would
        // give it.
        grid.performItemClick(grid.adapter.getView(tile, null, grid), tile, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun choose(list: ListView, position: Int) = list.performItemClick(list.adapter.getView(position, null, list), position, 0)

    @Test
    fun timeoutDialogShowsTheCurrentChoiceAndWritesANewOne() {
        setWriteSettings(true)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
        tap(9)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(10, dialog.findViewById<ListView>(R.id.list).adapter.count)
        // 30000 ms is shown as 30 followed by the seconds string.
        assertEquals("30" + app.getString(R.string.second), dialog.findViewById<TextView>(R.id.text1).text.toString())
        // The fifth of the ten choices writes 120000 ms and closes the dialog.
        choose(dialog.findViewById(R.id.list), 4)
        assertEquals(120000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun volumeDialogSavesTheStreamsAndKeepsTheValues() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        tap(10)
        val dialog = ShadowDialog.getLatestDialog()
        val music = dialog.findViewById<SeekBar>(R.id.slider3)
        assertEquals(5, music.progress)
        // The label is the volume as a whole percent of the slider's max, using integer division.
        assertEquals(" " + 5 * 100 / music.max + "%", dialog.findViewById<TextView>(R.id.text3).text.toString())
        music.progress = 2
        // OK sets the stream and also saves the value under volume2.
        dialog.findViewById<Button>(R.id.button1).performClick()
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(2, app.getSharedPreferences(app.packageName, 0).getInt("volume2", -1))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun ringerModeNeedsDoNotDisturbAccessThenSetsTheChosenMode() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        tap(11)
        // Without Do Not Disturb access, the tile opens a permission dialog naming that access and
        // the app.
        assertEquals(app.getString(R.string.permisson_dialogmessage, app.getString(R.string.donotdisturb_p), app.getString(R.string.app_name)),
            ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.textView).text.toString())

        notifications.setNotificationPolicyAccessGranted(true)
        // Starting from normal mode makes the switch to silent visible.
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        tap(11)
        val dialog = ShadowDialog.getLatestDialog()
        val modes = app.resources.getStringArray(R.array.voluemode_control_item)
        assertEquals(4, dialog.findViewById<ListView>(R.id.list).adapter.count)
        // Row 0 sets silent, and the label above the list then shows that mode's name.
        choose(dialog.findViewById(R.id.list), 0)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertEquals(modes[0], dialog.findViewById<TextView>(R.id.text1).text.toString())
    }
}
