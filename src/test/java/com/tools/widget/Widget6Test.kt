/*
 * Tests the five-slot shortcut widget and its configuration screen. On the widget side, it taps
 * slot views in the latest views pushed for a widget id and reads the intent each tap starts. On
 * the configuration side, it walks the screen's view tree by child index, with the slot list as
 * child 0 and the Save and Cancel row as child 1. A change to that layout breaks these lookups.
 * Slot choices are kept in a preferences file named by the package name followed by the widget id.
 */
package com.tools.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.battery.ToolTestSupport.app
import com.androidassistant.free.R
import com.brarilor.MainActivity
import com.brarilor.ToolsFramageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class Widget6Test {
    /**
     * This is a getter, so every use fetches the shadow of the current AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Maps slot numbers 0 to 4 onto the five slot containers, with linearLayout1 as slot 0.
     */
    private val slots = intArrayOf(R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3, R.id.linearLayout4, R.id.linearLayout5)

    /** Taps [slot] of the widget and gives the screen it opens. */
    private fun open(id: Int, slot: Int): Intent {
        widgets.getViewFor(id).findViewById<View>(slots[slot]).performClick()
        // nextStartedActivity removes the intent from the queue, so each call sees only the start
        // caused by this tap.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun shortcutsOpenTheirScreens() {
        val id = widgets.createWidget(MyWidget6::class.java, R.layout.widget6_main)
        assertEquals(app.getString(R.string.tools_savebattery), widgets.getViewFor(id).findViewById<TextView>(R.id.textView2).text.toString())
        val tools = open(id, 0)
        // Each pair compares the class and the index extra at once, with -1 marking a missing
        // extra. Slot 0 is expected to open MainActivity at index 0, and slot 2 at index 1.
        assertEquals(MainActivity::class.java.name to 0, tools.component!!.className to tools.getIntExtra("index", -1))
        val processes = open(id, 2)
        assertEquals(MainActivity::class.java.name to 1, processes.component!!.className to processes.getIntExtra("index", -1))
        val saver = open(id, 1)
        assertEquals(ToolsFramageManager::class.java.name to R.string.tools_savebattery, saver.component!!.className to saver.getIntExtra("fragmentId", 0))

        // A slot set to App2SD opens App2SD
        app.getSharedPreferences(app.packageName + id, 0).edit().putInt("widget64", 8).commit()
        // Writing the preferences alone leaves the pushed views unchanged. updateWidget rebuilds
        // them so the tap on slot 4 reads the new choice.
        MyWidget6.updateWidget(app, id)
        assertEquals(R.string.tools_app2sd, open(id, 4).getIntExtra("fragmentId", 0))
    }

    @Test
    fun configurationChoosesSlotsSavesAndCancels() {
        val id = widgets.createWidget(MyWidget6::class.java, R.layout.widget6_main)
        val intent = Intent(app, Widget6Configuration::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(Widget6Configuration::class.java, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val list = root.getChildAt(0) as ListView
        assertEquals(5, list.adapter.count)

        // Tapping slot 0 offers the 9 shortcuts; choosing Cache shows it in the slot
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val choices = ShadowAlertDialog.getLatestAlertDialog().listView
        assertEquals(9, choices.adapter.count)
        // Choice 3 of the dialog list is Cache, and slot 0's row is rebuilt from the adapter to
        // show it.
        choices.performItemClick(choices.adapter.getView(3, null, choices), 3, 0)
        val slot0 = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.textView2)
        assertEquals(app.getString(R.string.tools_cache), slot0.text.toString())

        // Save updates the widget and returns the id
        (root.getChildAt(1) as LinearLayout).getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals(app.getString(R.string.tools_cache), widgets.getViewFor(id).findViewById<TextView>(R.id.textView1).text.toString())

        // Cancel returns RESULT_CANCELED; without an id the screen closes
        val other = Robolectric.buildActivity(Widget6Configuration::class.java, intent).setup().get()
        val otherRoot = other.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (otherRoot.getChildAt(1) as LinearLayout).getChildAt(1).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
        // Built without EXTRA_APPWIDGET_ID, the screen is finishing as soon as setup ends.
        assertTrue(Robolectric.buildActivity(Widget6Configuration::class.java).setup().get().isFinishing)
    }
}
