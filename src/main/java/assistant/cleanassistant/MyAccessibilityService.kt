package assistant.cleanassistant

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Works the app-details screens that TaskManager opens in the settings app, one per "aa_finish"
 * broadcast. For a task run it clicks force stop and then OK in the confirmation; for a cache run
 * it clicks the clear-cache control, opening the app's storage screen first where that control
 * lives. Each screen ends with "aa_finish", whose isEnable says whether the control was enabled.
 * Nothing is done while no run is active (run type -1).
 */
class MyAccessibilityService : AccessibilityService() {
    /**
     * Set once force stop is clicked: the next window is its confirmation dialog.
     */
    private var waitingForOk = false

    /**
     * Set once the current window has been acted on, so its later content changes are ignored.
     */
    private var handled = false

    /**
     * Row 0 holds the clear-cache control, row 1 the entry that opens the app's storage screen.
     */
    private var cacheIds: Array<Array<String>>? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> handled = false
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> if (handled) return
            else -> return
        }
        val type = TaskManager.getAccessibilityType(this)
        if (type == -1) {
            waitingForOk = false
            return
        }
        val root = rootInActiveWindow ?: event.source ?: return
        val ids = TaskManager.loadUiIds(this)

        if (waitingForOk) {
            val ok = findNode(root, ids[0]) ?: return
            waitingForOk = false
            handled = true
            click(ok)
            sendFinish(true)
            return
        }

        if (type == TaskManager.TYPE_CACHE) {
            if (cacheIds == null) {
                // view ids are used as they are, the string keys are resolved from the settings app
                val texts = TaskManager.resolveResourceIds(this, arrayOf(
                    arrayOf("clear_cache_btn_text"), arrayOf("storage_settings_for_app", "storage_label")
                ))
                cacheIds = arrayOf(arrayOf("com.android.settings:id/clear_cache_button", texts[0][0]), texts[1])
            }
            val clear = findNode(root, cacheIds!![0])
            if (clear != null) {
                handled = true
                val enabled = clear.isEnabled
                if (enabled) click(clear)
                sendFinish(enabled)
                return
            }
            val storage = findNode(root, cacheIds!![1]) ?: return
            handled = true
            click(storage)
            return
        }

        val forceStop = findNode(root, ids[1]) ?: return
        handled = true
        if (forceStop.isEnabled) {
            click(forceStop)
            waitingForOk = true
        } else {
            // Already stopped: nothing to confirm.
            sendFinish(false)
        }
    }

    override fun onInterrupt() {
    }

    /**
     * Entries holding ":id/" are view ids, the others button texts; empty entries match nothing.
     */
    private fun findNode(node: AccessibilityNodeInfo, ids: Array<String>): AccessibilityNodeInfo? {
        val viewId = node.viewIdResourceName
        val text = node.text?.toString()
        for (id in ids) {
            if (id.isEmpty()) continue
            if (if (id.contains(":id/")) id == viewId else id.equals(text, ignoreCase = true)) return node
        }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val found = findNode(child, ids)
            if (found != null) return found
        }
        return null
    }

    /**
     * A label that is not clickable itself is clicked through its nearest clickable parent.
     */
    private fun click(node: AccessibilityNodeInfo) {
        var target: AccessibilityNodeInfo? = node
        while (target != null && !target.isClickable) target = target.parent
        (target ?: node).performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    private fun sendFinish(enabled: Boolean) {
        sendBroadcast(Intent("aa_finish").setPackage(packageName).putExtra("isEnable", enabled))
    }
}
