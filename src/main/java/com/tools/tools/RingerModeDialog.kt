package com.tools.tools

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.androidassistant.free.R
import com.tools.widget.ClearTask

/**
 * The list positions are silent, vibrate, normal without vibration and normal with vibration, and
 * must match the order of voluemode_control_item.
 */
class RingerModeDialog
/**
 * Creates an instance of the dialog.
 *
 * @param activity
 * The activity that contains the dialog.
 */(
    /**
     * The activity that contains the dialog.
     */
    private val activity: Activity
) : Dialog(activity), AdapterView.OnItemClickListener {
    /**
     * The text view that needs to be updated whenever the mode is set.
     */
    private val modeText: TextView

    /**
     * The list of options that this dialog can handle.
     */
    private val modeNames: Array<String>

    /**
     * The audio manager that we need to control the device's volume usage settings.
     */
    private val audioManager: AudioManager

    /**
     * Sets the volume settings to be entirely silent, meaning the alarms might play still. But
     * entirely no output voice or any notification effects.
     */
    private fun setRingerSilent() {
        // Changing the ringer mode can throw SecurityException on devices that require Do Not
        // Disturb access; ensureDoNotDisturbAccess checks for that access.
        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        audioManager.setVibrateSetting(
            AudioManager.VIBRATE_TYPE_NOTIFICATION,
            AudioManager.VIBRATE_SETTING_OFF
        )
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF)
    }

    /**
     * Sets the volume settings to be vibrating only, meaning the alarms might play still. For any activity notifications, only the
     * vibrations will be used.
     */
    private fun setRingerVibrate() {
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON)
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON)
    }

    /**
     * Sets the volume settings to be entirely loud, meaning the alarms, notifications and settings
     * should be heard, but no vibration is needed. Therefore the system's vibration settings get
     * turned off.
     */
    private fun setRingerLoudVibrateOff() {
        audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audioManager.setVibrateSetting(
            AudioManager.VIBRATE_TYPE_NOTIFICATION,
            AudioManager.VIBRATE_SETTING_OFF
        )
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF)
    }

    /**
     * Sets the volume settings to be entirely loud, meaning the alarms, notifications and settings
     * should be heard aswell as the device vibrating.
     */
    private fun setRingerLoudVibrateOn() {
        audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON)
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON)
    }

    /**
     * Updates the text that displays the current mode.
     */
    fun updateModeText() {
        // Update the text that displays the current mode.
        var modeString: String = modeNames[3]
        val vibrateMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)
        val ringerMode = audioManager.ringerMode

        // Silent maps to 0 and vibrate to 1. Normal maps to 3 only when ringer vibration is ON;
        // any other vibrate setting shows 2. An unknown ringer mode keeps the default,
        // modeNames[3].
        if (ringerMode == AudioManager.RINGER_MODE_SILENT)
            modeString = modeNames[0]
        else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
            modeString = modeNames[1]
        else if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
            modeString = if (vibrateMode == AudioManager.VIBRATE_SETTING_ON)
                modeNames[3]
            else
                modeNames[2]

        modeText.setText(modeString)
    }

    /**
     * Called whenever a new item gets selected, which should result in a new ringer mode.
     *
     * @see android.widget.AdapterView.OnItemClickListener.onItemClick
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Set the mode that has been chosen.
        when (position) {
            // Any other position changes nothing, but the label is still refreshed and the dialog
            // is still closed.
            0 -> setRingerSilent()
            1 -> setRingerVibrate()
            2 -> setRingerLoudVibrateOff()
            3 -> setRingerLoudVibrateOn()
        }

        updateModeText()

        // The event has finished. The dialog can be closed now.
        this.dismiss()
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.volumemode_control)

        // Needs at least four entries, because updateModeText reads modeNames[3].
        modeNames =
            activity.resources.getStringArray(R.array.voluemode_control_item)

        // Retrieve the ListView that displays all items.
        val list = this.findViewById<ListView>(R.id.list)
        modeText = this.findViewById<TextView>(R.id.text1)
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, modeNames)
        list.adapter = adapter

        list.onItemClickListener = this

        // Now show the dialog. All UI elements have finally been specified and we can display it
        // to the user.
        this.show()

        // Assigned after show() but must stay before updateModeText, which reads it.
        audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        updateModeText()
    }

    companion object {
        /**
         * 提示授权
         */
        public fun ensureDoNotDisturbAccess(activity: Activity): Boolean {
            val notificationManager: NotificationManager = activity.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager

            // If access is already granted, no prompt is shown.
            if (notificationManager.isNotificationPolicyAccessGranted())
                return true
            else {
                val intent: Intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                // The prompt is not kept, and the result is false right away; any grant happens
                // later in system settings.
                ClearTask.showDialog(activity, false, intent, R.string.donotdisturb_p)
            }
            return false
        }
    }
}
