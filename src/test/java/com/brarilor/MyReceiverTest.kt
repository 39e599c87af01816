/*
 * Feeds boot and shutdown broadcasts straight to the receiver and checks the notifications it
 * posts and the system-stream volume it saves and restores. The two paths meet in the app's
 * default preferences. When mute is on, shutdown stores the volume under closeVolume and mutes the
 * stream, and boot puts the saved value back.
 */
package com.brarilor

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import app.battery.ToolTestSupport.app
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyReceiverTest {
    /**
     * These are getters, so each use fetches the preference file and the services afresh from the
     * current application.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun bootPostsTheBootTimeAndRestoresTheVolumeSavedAtShutdown() {
        prefs.edit().putBoolean("mute", true).putInt("closeVolume", 4).commit()
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0)
        MyReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot-time title is the boot_time string followed by a two-digit hour and minute.
        val notification = notifications.getNotification(840113)
        val title = notification.extras.getCharSequence("android.title").toString()
        assertTrue(title, title.matches(Regex(Regex.escape(app.getString(R.string.boot_time)) + " \\d\\d:\\d\\d")))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The stream was set to 0 first, so reading 4 shows that the saved value was put back.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_SYSTEM))
        // No app is switched on in the startup manager: no boot tip
        assertNull(shadowOf(app).nextStartedActivity)

        // With the boot-time notification off, the ongoing notification is refreshed instead
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Turning isShow off in the bootItem file drops the boot-time notification, and with the
        // notification flag on, boot posts the ongoing one instead.
        app.getSharedPreferences("bootItem", 0).edit().putBoolean("isShow", false).commit()
        prefs.edit().putBoolean("notification", true).commit()
        MyReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(notifications.getNotification(19840113))
    }

    @Test
    fun shutdownSavesTheSystemVolumeAndMutesIt() {
        prefs.edit().putBoolean("mute", true).commit()
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 6, 0)
        MyReceiver().onReceive(app, Intent(Intent.ACTION_SHUTDOWN))
        // 6 was saved before the stream dropped to 0, so the volume must be read before muting.
        assertEquals(6, prefs.getInt("closeVolume", -1))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM))
    }
}
