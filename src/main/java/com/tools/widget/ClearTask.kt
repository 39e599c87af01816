/*
 * Asks for the two permissions needed to clear running tasks, then clears them once. Each resume
 * first checks usage access, then whether this app's accessibility service appears in the system
 * list of enabled services. If both are granted, TaskManager kills the built task list the first
 * time only. Otherwise a prompt is shown that leads to the right settings screen. The dialog field
 * holds the current prompt so the next resume and onDestroy can close it.
 */
package com.tools.widget

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import assistant.cleanassistant.MyAccessibilityService
import assistant.cleanassistant.TaskManager
import com.androidassistant.free.R

class ClearTask : Activity() {
    /**
     * Set after the first pass that finds both permissions granted. Later resumes, such as coming
     * back from a settings screen, then skip the task kill.
     */
    private var managerStarted = false
    private var isHome = false
    /**
     * Holds whichever prompt was shown last, the usage-access one or the accessibility one, so it
     * can be dismissed later.
     */
    var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        isHome = intent.getBooleanExtra("isHome", false)
        System.out.println("isHome: " + isHome)

        // The default is 1 when no value is stored. Values other than 0 or 1 leave the manifest
        // theme in place.
        val themeIndex = getSharedPreferences(packageName, Context.MODE_PRIVATE).getInt("themeIndex", 1)
        when (themeIndex) {
            0 -> setTheme(R.style.BaseAppTheme_0)
            1 -> setTheme(R.style.BaseAppTheme_1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val currentDialog = dialog
        if (currentDialog != null) {
            if (currentDialog.isShowing) {
                currentDialog.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A prompt still showing from the last resume is replaced, not stacked.
        dialog?.dismiss()
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Every mode other than MODE_ALLOWED, including the default and ignored modes, counts as
        // not granted and brings up the prompt.
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
        if (mode != AppOpsManager.MODE_ALLOWED) {
            // With finishOnClose set, cancel or back ends the activity. OK opens usage access
            // settings, and when the user comes back this check runs again.
            dialog = DialogFactory.showDialog(
                this,
                true,
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                R.string.usagestate_p,
                R.string.app_name
            )
        } else {
            // Stays 0 when the setting does not exist, which is handled the same as accessibility
            // being off.
            var enabled = 0
            try {
                enabled = Settings.Secure.getInt(applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
            } catch (_: Settings.SettingNotFoundException) {
            }
            var serviceEnabled = false
            if (enabled == 1) {
                // The value is a colon-separated list of component names. Taking
                // "com.androidassistant.free" as the package name, the entry matched below is
                // "com.androidassistant.free/assistant.cleanassistant.MyAccessibilityService",
                // compared without regard to case.
                val settingValue = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                val stringColonSplit = TextUtils.SimpleStringSplitter(':')
                if (settingValue != null) {
                    stringColonSplit.setString(settingValue)
                    while (stringColonSplit.hasNext()) {
                        if (stringColonSplit.next().equals(packageName + "/" + MyAccessibilityService::class.java.canonicalName, ignoreCase = true)) {
                            serviceEnabled = true
                        }
                    }
                }
            }
            if (serviceEnabled) {
                if (!managerStarted) {
                    // Every task item that was built is passed to killSelectedTask as a mutable
                    // list, using the TYPE_TASK type.
                    val taskManager = TaskManager.createInstance(this)
                    taskManager.killSelectedTask(this, taskManager.buildTaskItems().toMutableList(), TaskManager.TYPE_TASK, false)
                }
                managerStarted = true
                return
            }
            // Unlike DialogFactory, this prompt always finishes the activity on cancel or back. OK
            // opens the accessibility settings instead.
            val layout = LayoutInflater.from(this).inflate(R.layout.zzz_accessibility_settings_dialog, null)
            val permission = getString(R.string.permisson_accessibility, getString(R.string.app_name))
            val text = layout.findViewById<TextView>(R.id.textView)
            text.text = permission
            dialog = AlertDialog.Builder(this)
                .setView(layout)
                .setOnCancelListener(DialogInterface.OnCancelListener { finish() })
                .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ -> finish() })
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) })
                .show()
        }
    }

    companion object DialogFactory {
        /**
         * Asks to turn on the setting named by settingRes, with detailRes in brackets after it (the
         * app's name unless given). With finishOnClose set, cancel and back close the activity. OK
         * only launches intent and leaves the activity in place.
         */
        fun showDialog(activity: Activity, finishOnClose: Boolean, intent: Intent, settingRes: Int, detailRes: Int = R.string.app_name): AlertDialog {
            // Create view
            val layout = LayoutInflater.from(activity).inflate(R.layout.zzz_accessibility_settings_dialog, null)
            // The setting name and the detail text fill the two placeholders of
            // permisson_dialogmessage.
            val message = activity.getString(R.string.permisson_dialogmessage, activity.getString(settingRes), activity.getString(detailRes))
            val text = layout.findViewById<TextView>(R.id.textView)
            text.text = message

            // Create dialog
            val dialog = AlertDialog.Builder(activity).setView(layout)
                .setOnCancelListener { if (finishOnClose) activity.finish() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> if (finishOnClose) activity.finish() }
                .setPositiveButton(android.R.string.ok) { _, _ -> activity.startActivity(intent) }
                .show()
            // Returned so the caller can keep it and dismiss it on its next resume or on destroy.
            return dialog
        }
    }
}
