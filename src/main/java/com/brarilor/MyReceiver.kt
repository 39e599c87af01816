/*
 * Handles boot and shutdown broadcasts and does nothing for any other action. The preference file
 * named after the package links the two: with "mute" on, shutdown stores the system-stream volume
 * under "closeVolume" and boot writes it back. The "bootItem" file holds both the startup-manager
 * switches and the "isShow" flag that chooses between the boot notification and
 * SettingsActivity.updateNotification. At boot the notification step runs first, then the tip,
 * then the volume restore.
 */
package com.brarilor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import com.androidassistant.free.R

import app.battery.StartupManagerFragment

import java.util.Locale

/**
 * On boot, restores the system volume saved at shutdown, posts a boot-time notification and lists
 * the apps switched on in the startup manager in the boot tip. On shutdown, saves that volume and
 * mutes it.
 */
class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            showBootNotification(context)
            // The apps switched on in the startup manager are listed in the boot tip.
            val switchedOn = ArrayList(context.getSharedPreferences("bootItem", Context.MODE_PRIVATE).all
                .filter { it.value == true && it.key != "isShow" }.keys)
            if (switchedOn.isNotEmpty()) {
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                // non-activity context.
                context.startActivity(Intent(context, SartupManagerBootTip::class.java)
                    .putStringArrayListExtra("packageNameList", switchedOn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Restore the system volume saved at shutdown
            val mute = sharedPreferences.getBoolean("mute", SettingsActivity.muteDefault)
            if (mute) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Zero means either nothing was stored or the saved volume was 0; in both cases
                // the stream is left unchanged.
                val volume = sharedPreferences.getInt("closeVolume", 0)
                if (volume != 0) {
                    // When the uppercased Build.BRAND is in SettingsActivity.blockedBrands, the
                    // volume changes only if the app may write system settings. A
                    // SecurityException is ignored, so the restore is simply skipped.
                    if (!SettingsActivity.blockedBrands.contains(
                            Build.BRAND.uppercase(Locale.getDefault())) || Settings.System.canWrite(context)
                    ) {
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, 0)
                        } catch (ignored: SecurityException) {
                        }
                    }
                }
            }
            return
        }
        if (action == Intent.ACTION_SHUTDOWN) {
            // Remember the system volume, then mute it
            val mute = sharedPreferences.getBoolean("mute",
                SettingsActivity.muteDefault)
            if (mute) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // STREAM_SYSTEM is the stream restored at boot. commit()
                // stores it synchronously before the device powers off.
                sharedPreferences.edit().putInt("closeVolume", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM))
                    .commit()
                // Uses the same brand gate as at boot; on a blocked brand without write
                // permission, the volume is still saved but not muted.
                if (!SettingsActivity.blockedBrands.contains(
                        Build.BRAND.uppercase(Locale.getDefault())) || Settings.System.canWrite(context)
                ) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0)
                    } catch (ignored: SecurityException) {
                    }
                    return
                }
            }
            return
        }
    }

    fun showBootNotification(context: Context) {
        // isShow defaults to true, so the notification is posted until the flag is turned off.
        val isShow = context.getSharedPreferences("bootItem",
            Context.MODE_PRIVATE).getBoolean("isShow", true)
        if (isShow) {
            var bootTime = 50
            try {
                // Whole seconds since boot: 95,400 ms becomes 95. The value 50 remains only if
                // this throws.
                bootTime = (SystemClock.uptimeMillis() / 1000).toInt()
            } catch (e: Exception) {
                println("eeee: ${e.message}")
            }
            val title = context.getString(R.string.boot_time) + StartupManagerFragment.formatTime(bootTime)
            val intent = Intent(context, MainActivity::class.java)
            intent.data = Uri.parse("SHORTCUTS://widget/id/88")
            val pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel =
                NotificationChannel("androidAssistant", "androidAssistant",
                    NotificationManager.IMPORTANCE_HIGH)
            channel.setBypassDnd(true)
            // Registering the same channel id again on a later boot updates the existing channel
            // rather than adding another.
            nm.createNotificationChannel(channel)
            val builder = Notification.Builder(context, "androidAssistant").setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification)
                .setWhen(System.currentTimeMillis())
            // Auto-cancel removes the notification once it is tapped, and the fixed id makes a
            // later notify with that id replace it.
            nm.notify(840113, builder.notification)
        } else {
            SettingsActivity.updateNotification(context)
        }
    }

    companion object
}
