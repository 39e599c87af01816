/*
 * Tests the tool that lists user apps holding sensitive permissions. granted() marks every
 * requested permission of a package as granted. The test installs one app with SMS and camera
 * grants, one with only internet, and a system app with SMS, and expects only the first to be
 * listed. It then reads that row's styled summary, checks which words carry a colour span, and
 * uses the tap popup to uninstall.
 */
package app.battery

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.PopupMenu
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.packageInfo
import app.battery.ToolTestSupport.rowTexts
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class PermissionAppsFragmentTest {
    /**
     * Fills requestedPermissionsFlags to the same length as requestedPermissions, each GRANTED, so
     * the two arrays stay index-aligned.
     */
    private fun granted(info: PackageInfo, vararg permissions: String) = info.apply {
        requestedPermissions = arrayOf(*permissions)
        requestedPermissionsFlags = IntArray(permissions.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
    }

    @Test
    fun listsUserAppsWithSensitivePermissionsHighlighted() {
        install(granted(packageInfo("com.example.chat", "Chat"),
            "android.permission.SEND_SMS", "android.permission.READ_SMS", "android.permission.CAMERA"))
        // This app holds only INTERNET, and the assertion below expects it to be left out.
        install(granted(packageInfo("com.example.calc", "Calc"), "android.permission.INTERNET"))
        // The system app holds SEND_SMS too, so only its system flag keeps it off the list.
        install(granted(packageInfo("com.example.sys", "Sys", flags = ApplicationInfo.FLAG_SYSTEM),
            "android.permission.SEND_SMS"))
        val activity = openTool(R.string.tools_permission)
        val fragment = activity.fragment as PermissionAppsFragment
        // The list becomes visible once loading off the main thread has ended.
        idleUntil { fragment.permissionList.visibility == View.VISIBLE }
        assertEquals(listOf("Chat"), rowTexts(fragment.permissionList))

        val row = fragment.permissionList.adapter.getView(0, null, fragment.permissionList)
        val summary = row.findViewById<android.widget.TextView>(R.id.textView2).text as Spanned
        // SEND_SMS and READ_SMS are merged into one "send/read SMS" phrase, and CAMERA becomes
        // "use the camera".
        assertEquals("send/read SMS, use the camera", summary.toString())
        // Each ForegroundColorSpan is mapped to the text it covers, trimmed, and empty results are
        // dropped before comparing.
        val highlighted = summary.getSpans(0, summary.length, ForegroundColorSpan::class.java)
            .map { summary.subSequence(summary.getSpanStart(it), summary.getSpanEnd(it)).toString().trim() }
        assertEquals(listOf("SMS", "the camera"), highlighted.filter { it.isNotEmpty() })

        // Tapping offers Uninstall, Switch to, Details
        fragment.permissionList.performItemClick(row, 0, 0)
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Three items: Uninstall, Switch to and Details.
        assertEquals(3, popup.menu.size())
        // Item 0 is Uninstall, and its intent must name the tapped package.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.chat", uninstall.dataString)
    }
}
