package com.tools.tools

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import com.androidassistant.free.R
import com.tools.widget.ClearTask

/**
 * VolumeDialog class represents a dialog that displays the volumes of several audio streams
 * that this device can control.
 */
class VolumeDialog
/**
 * Creates an instance of the dialog.
 *
 * @param permissionDialog
 * a dialog kept by this dialog; replaced by the permission prompt when one is shown.
 * @param activity
 * The activity that contains the dialog.
 */
(
    /**
     * A dialog kept by this dialog; replaced by the permission prompt when one is shown.
     */
    private var permissionDialog: AlertDialog?,
    /**
     * The activity which is the parent context that contains the dialog.
     */
    private val activity: Activity
) : Dialog(activity), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    // LETS BIND ALL RESOURCES TO THIS NEW DIALOG >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    private val streamTypes =
        intArrayOf(
            AudioManager.STREAM_RING,
            AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.STREAM_SYSTEM
        )
    // streamTypes, labelIds and sliderIds are index-aligned: index i pairs stream i with slider i
    // and label i, and with the preference key "volume" + i. Reordering one array breaks the
    // stored volumes and the silent-mode indexes 0, 1 and 5.
    private val labelIds =
        intArrayOf(
            R.id.text1,
            R.id.text2,
            R.id.text3,
            R.id.text4,
            R.id.text5,
            R.id.text6
        )
    private val sliderIds =
        intArrayOf(
            R.id.slider1,
            R.id.slider2,
            R.id.slider3,
            R.id.slider4,
            R.id.slider5,
            R.id.slider6
        )

    /**
     * A number of volume sliders that can individually control the volumes of each stream type.
     */
    private val sliders = arrayOfNulls<VolumeSlider>(streamTypes.size)

    // LETS MAKE PREFERENCES ACCESSIBLE TO THIS DIALOG >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    /**
     * The application's preferences that store the volumes chosen in this dialog.
     */
    private val prefs: SharedPreferences
    /**
     * The audio manager is used to read and set the volume of each stream.
     */
    private val audioManager: AudioManager
    /**
     * Whether the ringer is silent or vibrating. In that case the stored volumes are shown for
     * the ring, notification and system streams.
     */
    private val silentMode: Boolean

    // LETS IMPLEMENT THE ONCLICKLISTENER >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    /**
     * Gives this dialog's onclicklistener the chance to handle events that occure on UI elements
     * that this dialog registered for.
     *
     * @param v
     * The view that has been clicked.
     */
    override fun onClick(v: View) {
        // The save button has been tapped. The selected volumes are applied to the audio manager
        // and stored in the preferences.
        if (v.id == R.id.button1) {
            // Each stream is applied on its own. A SecurityException skips storing that stream's
            // volume, and the loop goes on with the remaining streams.
            for (i in sliders.indices)
                try {
                    // Flag 0 changes the volume without showing system UI or playing a sound.
                    audioManager.setStreamVolume(streamTypes[i], sliders[i]!!.volume, 0)
                    // commit() writes synchronously. These values are read back in init for the
                    // ring, notification and system streams while the ringer is silent or
                    // vibrating.
                    prefs.edit().putInt("volume" + i, sliders[i]!!.volume).commit()
                    System.out.println(sliders[i]!!.volume)
                } catch (e: SecurityException) {
                    // Do not disturb refuses the change without notification policy access. One
                    // prompt per save, however many streams are refused.
                    if (permissionDialog?.isShowing == true) continue
                    val intent: Intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    getContext().startActivity(intent)
                    // Replaces whatever dialog was held before with the permission prompt.
                    permissionDialog =
                        ClearTask.showDialog(activity, false, intent, R.string.donotdisturb_p)
                }
        }

        // Both buttons end here; button2 only closes the dialog without applying anything.
        this.dismiss()
    }

    // LETS IMPLEMENT THE ONCHANGELISTENER FOR THE MULTIPLE SLIDERS >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Every entry is dereferenced with !!, which is valid only because init fills all six
        // sliders before any callback can arrive.
        for (i in sliders.indices) {
            if (sliders[i]!!.slider === seekBar) {
                sliders[i]!!.updateLabel()
                break
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * An instance of this class represents the slider of one stream's volume.
     */
    inner class VolumeSlider
    /**
     * Creates a new instance of the slider.
     *
     * @param initialValue
     * The initial value that should be displayed on the slider.
     * @param maxValue
     * the maximum value that the slider can select.
     * @param id
     * The resource id of the SeekBar that gets represented by this object.
     * @param labelId
     * The resource id of the TextView that should display the slider's value.
     */
    (initialValue: Int, maxValue: Int, id: Int, labelId: Int) {
        private val valueText: TextView
        val slider: SeekBar

        /**
         * Retrieves and returns the value that has been currently selected.
         *
         * @return An integer value that represents the currently selected volume.
         */
        val volume: Int
            get() = slider.progress

        /**
         * Can be used to update the slider's label whenever it has been changed. This method is
         * also called when the slider gets created to initialize its label with the current value.
         */
        fun updateLabel() {
            // Integer percentage of the stream maximum; for example, 5 of 7 shows " 71%".
            valueText.setText(" " + slider.getProgress() * 100 / slider.getMax() + "%")
        }

        init {
            // Initialize the slider with the specified information.
            valueText = this@VolumeDialog.findViewById(labelId)
            slider = this@VolumeDialog.findViewById(id)
            slider.setMax(maxValue)
            // Set before the listener is attached, so no callback fires while the sliders array is
            // still partly filled.
            slider.setProgress(initialValue)

            // Apply the attributes to this slider and update its label.
            // let all onchangelistener be informed.
            slider.setOnSeekBarChangeListener(this@VolumeDialog)
            updateLabel()
        }
    }

    init {
        // Do not show any window title bar.
        // Set the dialogs content view and bind the button's methods.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.volume_control)
        // Both buttons share onClick, which applies the volumes only for button1.
        val button1 = this.findViewById<Button>(R.id.button1)
        button1.setOnClickListener(this)
        val button2 = this.findViewById<Button>(R.id.button2)
        button2.setOnClickListener(this)
        // let the new dialog know about the preferences.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE)
        // Retrieve the audio manager to read and set the stream volumes.
        audioManager = getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // create sliders on condition
        silentMode =
            audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT || audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
        // Every entry must be set before show(), because onClick and onProgressChanged use !! on
        // each slider.
        for (i in streamTypes.indices) {
            var volume = audioManager.getStreamVolume(streamTypes[i])
            System.out.println(silentMode.toString() + "     " + streamTypes[i] + "     " + volume + "     " + audioManager.getStreamMaxVolume(

                    streamTypes[i]
                ))
            // In silent or vibrate mode, ring, notification and system (indexes 0, 1, 5) show the
            // last saved volume instead of the live one; if none was saved, the live volume is
            // used.
            if (silentMode && (i == 0 || i == 1 || i == 5)) volume = prefs.getInt("volume" + i, volume)
            sliders[i] = VolumeSlider(
                volume,
                audioManager.getStreamMaxVolume(streamTypes[i]), sliderIds[i], labelIds[i]
            )
        }

        // Finally show the dialog to the user.
        this.show()
    }
}
