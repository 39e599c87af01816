/*
 * Opens the system info tool and its CPU monitor and checks what they list. It also checks that
 * the monitor's refresh runs while the monitor is open and stops once it is closed. A refresh
 * shows up as the adapter's first item being replaced by a new object, so the checks compare
 * identity rather than values.
 */
package com.brarilor

import android.os.Build
import android.os.Looper
import android.widget.GridView
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.openTool
import com.androidassistant.free.R
import com.tools.tp.SystemInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemInfoTest {
    @Test
    fun systemInfoToolListsTheDeviceFacts() {
        val activity = openTool(R.string.tools_systeminfo)
        val grid = activity.findViewById<GridView>(R.id.listView1)
        val facts = (0 until grid.adapter.count).map { grid.adapter.getItem(it).toString() }
        // Seven lines: the model line joins manufacturer and model, and the CPU lines carry whole
        // numbers.
        assertEquals(7, facts.size)
        assertEquals("Model: ${Build.MANUFACTURER} ${Build.MODEL}", facts[0])
        assertTrue(facts[3], facts[3].matches(Regex("CPU usage: \\d+%")))
        assertTrue(facts[4], facts[4].matches(Regex("CPU temperature: \\d+°C")))
    }

    @Test
    fun tapOnTheCpuLinesOpensTheMonitorWithOneBarPerCoreThatRefreshes() {
        val activity = openTool(R.string.tools_systeminfo)
        val grid = activity.findViewById<GridView>(R.id.listView1)
        // Item 0 opens nothing, while item 3, the CPU usage line, opens the monitor.
        grid.performItemClick(null, 0, 0)
        assertNull(shadowOf(activity).nextStartedActivity)
        grid.performItemClick(null, 3, 0)
        // The monitor is built from the intent the tool started.
        val controller = Robolectric.buildActivity(CpuMonitor::class.java, shadowOf(activity).nextStartedActivity).setup()
        val monitor = controller.get()
        val cores = SystemInfoFragment.getCpuValues()
        assertTrue(cores.isNotEmpty() && cores.all { it in 0..100 })
        // One bar for each core that getCpuValues reports, each value within 0 to 100.
        assertEquals(cores.size, monitor.gridView.adapter.count)
        val first = monitor.myAdapter.getItem(0)
        // A refresh replaces the item, so seeing a new object means it ran at least once.
        idleUntil { monitor.myAdapter.getItem(0) !== first }
        assertTrue(monitor.myAdapter.getItem(0)!!.percent in 0..100)

        // Once the monitor is closed, the refresh stops
        controller.pause().stop().destroy()
        // The first wait lets any refresh already under way finish, and after it a second wait
        // must leave the same object in place.
        Thread.sleep(1600)
        shadowOf(Looper.getMainLooper()).idle()
        val last = monitor.myAdapter.getItem(0)
        Thread.sleep(1600)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(last, monitor.myAdapter.getItem(0))
    }
}
