/*
 * Drives the accessibility service through simulated Settings windows and checks which buttons it
 * clicks. Each window is a root node holding one button node. That root becomes the service's
 * active window, a window-state event from the Settings package is delivered, and the main looper
 * is drained. A click then shows up in the button node's recorded actions. The task run is started
 * through the task manager from a clean-task activity, and the service works through the selected
 * apps one details page at a time.
 */
package assistant.cleanassistant

import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.enableAccessibilityService
import app.battery.ToolTestSupport.finishStep
import app.battery.ToolTestSupport.installApp
import com.tools.widget.ClearTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAccessibilityServiceTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own freshly set-up
     * service.
     */
    private val service = Robolectric.setupService(MyAccessibilityService::class.java)

    /**
     * Builds a clickable node that the service can find by resource id; enabled defaults to true,
     * so only the already-stopped case passes false.
     */
    private fun button(viewId: String, enabled: Boolean = true) = AccessibilityNodeInfo.obtain().apply {
        viewIdResourceName = viewId
        isEnabled = enabled
        isClickable = true
    }

    /** Shows a Settings window holding [control] to the service, then delivers what it sends. */
    private fun showWindow(control: AccessibilityNodeInfo): AccessibilityNodeInfo {
        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(control)
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.android.settings" })
        // Runs the work the service posted to the main thread, so any click made from posted code
        // has happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
        return control
    }

    private fun clicked(node: AccessibilityNodeInfo) = shadowOf(node).performedActions.contains(AccessibilityNodeInfo.ACTION_CLICK)

    @Test
    fun forceStopsEachAppInTurn() {
        enableAccessibilityService()
        val chat = installApp("com.example.chat", "Chat")
        val idle = installApp("com.example.idle", "Idle")
        val activity = Robolectric.buildActivity(ClearTask::class.java).create().get()
        val taskManager = TaskManager.createInstance(activity)
        // Both apps are passed with true and handled in list order: the first app's details page
        // is started at once, before any window is shown.
        taskManager.killSelectedTask(activity, mutableListOf(taskManager.TaskItem(chat, true), taskManager.TaskItem(idle, true)), TaskManager.TYPE_TASK, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("package:com.example.chat", shadowOf(activity).nextStartedActivity.dataString)

        // Force stop, then OK in its confirmation; the next app's details open
        assertTrue(clicked(showWindow(button("com.android.settings:id/force_stop_button"))))
        assertTrue(clicked(showWindow(button("android:id/button1"))))
        assertEquals("package:com.example.idle", shadowOf(activity).nextStartedActivity.dataString)

        // An app already stopped: the disabled button is left alone and the app is marked stopped
        assertTrue(!clicked(showWindow(button("com.android.settings:id/force_stop_button", enabled = false))))
        assertTrue(app.getSharedPreferences("e_usm", 0).contains("com.example.idle"))
        finishStep() // ends the run, so its watchdog does not end the process later
    }

    @Test
    fun cacheRunClicksClearCache() {
        // The run type is stored before any window appears; with TYPE_CACHE the service acts on
        // the clear-cache button instead of force stop.
        TaskManager.setAccessibilityType(app, TaskManager.TYPE_CACHE)
        val clear = showWindow(button("com.android.settings:id/clear_cache_button"))
        assertTrue(clicked(clear))
    }
}
