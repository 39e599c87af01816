package com.tools.powersaving

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView

import com.androidassistant.free.R
import com.tools.tools.ThemeUtils
import com.tools.widget.ClearTask

/**
 * Has no layout of its own; its only UI is the brightness dialog or the write-settings prompt
 * chosen in onStart, and closing the dialog finishes the activity.
 */
class SaveBatteryScreenActivity : Activity() {
    inner class BrightnessDialog
    /**
     * Creates an instance of the dialog.
     *
     * @param context
     * The application's environment.
     */
    constructor(context: Context) : Dialog(context), DialogInterface.OnCancelListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
        private val context: Context
        val windowParams: WindowManager.LayoutParams
        private val slider: BrightnessSlider
        private val autoBrightnessBox: CheckBox

        init {
            this.context = context
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.savebattery_toggle_screen)
            val button = findViewById<Button>(R.id.button1)
            button.setOnClickListener(this)
            setOnCancelListener(this)
            // Must be read before BrightnessSlider is built, because the slider's init calls
            // applyBrightness, which writes into windowParams.
            windowParams = window!!.attributes
            slider = BrightnessSlider()
            autoBrightnessBox = findViewById(R.id.autoBrigness)
            // In automatic mode the slider is disabled, so no manual value can be picked while the
            // system controls brightness.
            if (isAutoBrightnessOn(context)) {
                autoBrightnessBox.isChecked = true
                slider.slider.setEnabled(false)
            } else {
                autoBrightnessBox.isChecked = false
                slider.slider.setEnabled(true)
            }
            // The mode is written to system settings as soon as the box is toggled, not when the
            // dialog is confirmed; this needs the write-settings permission that onStart checks
            // before creating the dialog.
            autoBrightnessBox.setOnClickListener { view ->
                if (autoBrightnessBox.isChecked) {
                    slider.slider.setEnabled(false)
                    setAutoBrightnessOn(context, true)
                } else {
                    slider.slider.setEnabled(true)
                    setAutoBrightnessOn(context, false)
                }
            }
            show()
        }

        /* (非Javadoc)
          * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
          */
        override fun onCancel(dialog: DialogInterface) {
            // Write the currently selected value to the settings' provider.
            var value: Int = slider.slider.getProgress()

            // An OutOfBounds value has been chosen.
            if (value < 10)
                // Stored brightness is never below 10 of 255; for example, progress 3 is saved as
                // 10.
                value = 10

            // The system brightness changes only here and in onClick; moving the slider alone
            // affects just this window.
            Settings.System.putInt(
                getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                value
            )
            this.dismiss()
            // Finishes the host activity too, so the next onStart does not reopen the dialog.
            finish()
        }

        /* (非Javadoc)
          * @see android.view.View.OnClickListener#onClick(android.view.View)
          */
        override fun onClick(v: View) {
            // Write the currently selected value to the settings' provider.
            var value: Int = slider.slider.getProgress()

            // An OutOfBounds value has been chosen.
            if (value < 10)
                value = 10

            Settings.System.putInt(
                getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                value
            )
            this.dismiss()
            finish()
        }

        // Also runs for setProgress calls made in code, including the reset below.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Apply the screen brightness to the window's brightness.
            slider.applyBrightness()

            // Values under 10 are not accepted, so the slider is reset if it went below.
            if (progress < 10)
                // Calls onProgressChanged again with 10, which fails the check, so there is only
                // one extra call. At progress 0 the window keeps its previous brightness, because
                // applyBrightness skips zero.
                seekBar.setProgress(10)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }

        /**
         * An instance of this class represents the BrightnessSlider used in the dialog together
         * with the text field that shows its value.
         */
        inner class BrightnessSlider {
            private val valueText: TextView
            val slider: SeekBar

            /**
             * Creates a new instance of the slider.
             */
            init {
                // text1 shows the percentage of 255 with integer division; for example, progress
                // 128 shows " 50%".
                valueText = this@BrightnessDialog.findViewById(R.id.text1)
                slider = this@BrightnessDialog.findViewById(R.id.slider1)

                // The slider selects raw brightness values from 0 to 255 instead of a percentage.
                slider.setMax(255)
                // Starts at the current system brightness, or 0 if the setting is missing. The
                // listener is attached after this, so a stored value below 10 is not raised to 10
                // until the user moves the slider.
                slider.setProgress(
                    Settings.System.getInt(
                        getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        0
                    )
                )

                // Notify the dialog whenever the value has been changed
                slider.setOnSeekBarChangeListener(this@BrightnessDialog)

                // Finally apply the retrieved brightness value to this window.
                applyBrightness()
            }

            // APPLY BRIGHTNESS TO THIS WINDOW'S PARAMETERS >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

            /**
             * Retrieves the currently selected value from the slider and applies it to the window's
             * params which will override the app-specific brightness settings. This will not change
             * the system's brightness!
             */
            fun applyBrightness() {
                // Retrieve the current value of the slider and apply it to the brightness
                // parameters of the window.
                windowParams.screenBrightness = slider.getProgress() / 255.0f

                // Only positive values are applied to the window.
                if (windowParams.screenBrightness > 0)
                    // The attributes must be reassigned for the window to apply the change.
                    // Progress 128 gives 128 / 255 ≈ 0.50; progress 0 gives 0f and is not applied.
                    window!!.attributes = windowParams

                // UPDATE THE VALUE TEXT >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

                valueText.setText(" " + (slider.getProgress() * 100 / slider.getMax()) + "%")
            }
        }
    }

    /**
     * Kept so onDestroy can dismiss the prompt instead of leaving its window attached to a
     * destroyed activity.
     */
    private var permissionDialog: AlertDialog? = null

    /**
     * Indicate whether we are waiting for WRITE_SETTINGS permission.
     */
    private var requestedWriteSettings = false

    /**
     * Helpers to read and change the automatic brightness mode.
     */
    companion object {
        /**
         * Returns a boolean indicating whether the device has automatic brightness mode enabled.
         *
         * @param context
         * The application's environment.
         * @return A boolean indicating whether the device has automatic brightness mode enabled.
         */
        fun isAutoBrightnessOn(context: Context): Boolean {
            // Check if we can read the auto brightness status. Otherwise we should handle the error
            // and return a false by default.
            try {
                // Without a default, getInt throws SettingNotFoundException when the setting is
                // absent; that case is reported as off.
                val mode: Int = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE
                )

                // If the setting is one, the device is in auto brightness mode.
                if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    // 1 is SCREEN_BRIGHTNESS_MODE_AUTOMATIC; 0 (manual) and any other value count
                    // as off.
                    return true
                } else {
                    return false
                }
            } catch (e: Settings.SettingNotFoundException) {
                // Print the stack trace for debug purposes.
                e.printStackTrace()
                // Return the default value: off
                return false
            }
        }

        /**
         * Sets the automatic brightness mode to the specified on/off value.
         *
         * @param context
         * The application's environment.
         * @param on
         * A boolean indicating whether the device should turn on or off auto-brightness.
         */
        fun setAutoBrightnessOn(context: Context, on: Boolean) {
            // Writes 1 for automatic and 0 for manual. The caller must hold the write-settings
            // permission.
            val enable = if (on) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL

            // Write the specified value to the settings provider
            Settings.System.putInt(
                context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                enable
            )
        }
    }

    /**
     * 显示oncreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyTheme(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        //如果需要权限提示，关闭提示框
        if (permissionDialog != null && permissionDialog!!.isShowing())
            permissionDialog!!.dismiss()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again when the user returns from the settings screen. The first start
        // without permission prompts; a later start still without permission finishes; with
        // permission, every start builds a new dialog.
        if (!Settings.System.canWrite(this)) {
            // Permission is missing.
            if (!requestedWriteSettings) {
                val intent: Intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                // The "package:" URI opens the write-settings page for this app only.
                intent.setData(Uri.parse("package:" + getPackageName()))
                // Needed when the intent is started from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The returned dialog is kept so onDestroy can dismiss it.
                permissionDialog =
                    ClearTask.showDialog(this, true, intent, R.string.writesettings_p)
                // Remember that we are waiting for the user to grant this permission.
                requestedWriteSettings = true
            } else {
                // The user came back without granting permission, so the activity closes instead
                // of prompting again.
                finish()
            }
        } else {
            // Permission is granted.
            BrightnessDialog(this).show()
        }
    }
}
