/*
 * Checks the RAM widget. The shown percentage is the share of memory in use, taken from the memory
 * info the ActivityManager shadow supplies. The widget's button launches ClearTask, and its
 * refresh action redraws the text.
 */
package com.tools.widget

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import app.battery.ToolTestSupport.app
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyWidgetTest {
    /**
     * Sets the memory figures the widget reads; total and available are byte counts.
     */
    private fun memory(total: Long, available: Long) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = total; availMem = available })
    }

    @Test
    fun showsMemoryInUseStartsTheBoostAndRefreshesOnItsAction() {
        memory(4_000_000_000, 3_000_000_000)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(MyWidget::class.java, R.layout.widget_ram)
        val view = widgets.getViewFor(id)
        // (4,000,000,000 − 3,000,000,000) / 4,000,000,000 gives 25% in use, not the 75% that is
        // free.
        assertEquals("RAM 25%", view.findViewById<TextView>(R.id.textView1).text.toString())

        view.findViewById<Button>(R.id.button1).performClick()
        assertEquals(ClearTask::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The broadcast TaskManager sends after a boost refreshes the widget
        memory(4_000_000_000, 1_000_000_000)
        MyWidget().onReceive(app, Intent(MyWidget.action))
        // With 1,000,000,000 available the same sum gives 75%. The view is fetched again because
        // the refresh pushes new views.
        assertEquals("RAM 75%", widgets.getViewFor(id).findViewById<TextView>(R.id.textView1).text.toString())
    }
}
