package com.tools.tools

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.androidassistant.free.R

/**
 * 显示定时对话框
 */
class TimeoutDialog
/**
 * Creates an instance of the dialog.
 *
 * @param activity
 * The activity that contains the dialog.
 */
    (
    /**
     * The activity that contains the dialog.
     */
    private val activity: Activity
) : Dialog(activity), AdapterView.OnItemClickListener {
    /**
     * The text view that needs to be updated whenever the timeout is set.
     */
    private val timeoutText: TextView

    /**
     * The list of options that this dialog can handle.
     */
    private val items: Array<String>

    /**
     * The application's resources to retrieve strings for readable formats.
     */
    private val resources: Resources

    /**
     * Updates the text that displays the current timeout.
     */
    fun updateTimeoutText() {
        // Extract the current timeout from the system's settings.
        val timeout = Settings.System.getInt(
            getContext().contentResolver,
            Settings.System.SCREEN_OFF_TIMEOUT,
            -2
        )

        // A value of -1 or anything longer than 30 minutes is shown as the last option of the
        // list.
        var timeoutString: String
        // Option 9 stores two days, which is longer than 30 minutes, so it reads back as the same
        // label. The default of -2 falls through to the else branch and yields an empty text.
        if (timeout == -1 || timeout > 30 * 60 * 1000) {
            timeoutString = items[9]
        } else {
            timeoutString = ""
            // The system stores milliseconds, therefore we need to calculate minutes and seconds
            // from the milliseconds.
            val seconds = timeout / 1000 % 60
            // For example, 90000 ms gives 1 minute and 30 seconds, and 6000 ms gives 0 minutes and
            // 6 seconds. Any value under 1000 ms leaves the text empty.
            val minutes = timeout / 1000 / 60

            // If the minutes are zero, we can display the seconds only.
            if (minutes != 0)
                timeoutString = minutes.toString() + resources.getString(R.string.minute)
            if (seconds != 0)
                timeoutString += seconds.toString() + resources.getString(R.string.second)
        }

        // Update the text that displays the current timeout.
        timeoutText.setText(timeoutString)
    }

    /**
     * Called whenever a new item gets selected, which should result in a new timeout setting.
     *
     * @see android.widget.AdapterView.OnItemClickListener.onItemClick
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Set the timeout that has been chosen.
        var timeout = 0

        // Positions must follow the order of array_outTime_item. Any position beyond 9 keeps 0 and
        // writes a zero timeout.
        when (position) {
            0 -> timeout = 6000
            1 -> timeout = 15000
            2 -> timeout = 30000
            3 -> timeout = 60000
            4 -> timeout = 120000
            5 -> timeout = 300000
            6 -> timeout = 600000
            7 -> timeout = 900000
            8 -> timeout = 1800000
            // That is 172,800,000 ms, which still fits in an Int.
            9 -> timeout = 2 * 24 * 60 * 60 * 1000
        }

        // Requires the write-settings permission; nothing here checks it.
        Settings.System.putInt(
            getContext().contentResolver,
            Settings.System.SCREEN_OFF_TIMEOUT,
            timeout
        )

        // Reads back the value just stored, so the label shows what the system accepted.
        updateTimeoutText()

        // The selection has been made. The dialog can be closed and finally be gone.
        this.dismiss()
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.outtime_control)

        // Retrieve the ListView that displays all items.
        val list = this.findViewById<ListView>(R.id.list)
        timeoutText = this.findViewById<TextView>(R.id.text1)

        resources = activity.resources
        // Must be loaded before updateTimeoutText, which reads items[9]; the array needs at least
        // ten entries.
        items = resources.getStringArray(R.array.array_outTime_item)

        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, items)
        list.adapter = adapter
        list.onItemClickListener = this

        // Now show the dialog. All UI elements have finally been specified and we can display it
        // to the user.
        this.show()

        // Runs after show() so the label starts from the current system setting.
        updateTimeoutText()
    }
}
