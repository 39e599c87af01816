/*
 * Exercises the storage analysis screen on a mounted test storage root. names reads the adapter's
 * item names in display order. waitForList idles until the fragment shows the expected folder with
 * the expected names. deleteChecked reproduces a long-press delete by driving the grid's
 * multi-choice action mode directly. Every step that changes folder or deletes waits for a fresh
 * listing, because the listing is not ready right after the action.
 */
package storage.analysis

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.mountStorage
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.writeFile
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Storage analysis (systeminfo_interna with `path`): index, list largest first, open, go up, delete. */
@RunWith(RobolectricTestRunner::class)
class StorageAnalysisTest {

    private fun names(fragment: StorageAnalysisFragment) =
        (0 until fragment.customAdapter.count).map { (fragment.customAdapter.getItem(it) as StorageAnalysisFragment.StorageItem).getName() }

    private fun waitForList(fragment: StorageAnalysisFragment, dir: File, vararg expected: String) {
        // Path, visibility and names are checked together, so a stale list left from another
        // folder cannot satisfy the wait.
        idleUntil { fragment.path == dir.absolutePath && fragment.gridView.visibility == View.VISIBLE && names(fragment) == expected.toList() }
        // Repeated so that, if the wait ends without a match, the failure shows both lists.
        assertEquals(expected.toList(), names(fragment))
    }

    @Test
    fun listsEntriesLargestFirstOpensFoldersGoesUpAndDeletes() {
        val root = mountStorage()
        // big holds 50000 + 20000 = 70000 bytes against small.txt's 1000, so big must be listed
        // first.
        writeFile(File(root, "big/a.bin"), 50000)
        writeFile(File(root, "big/b.bin"), 20000)
        val small = writeFile(File(root, "small.txt"), 1000)

        val activity = openTool(R.string.systeminfo_interna, Intent().putExtra("path", root.absolutePath))
        val fragment = activity.fragment as StorageAnalysisFragment
        waitForList(fragment, root, "big", "small.txt")
        val row = (fragment.customAdapter.getItem(0) as StorageAnalysisFragment.StorageItem).createView()
        // 70000 / 1024 = 68.359…, shown as 68.36KB; textView3 holds the count of big's two files.
        assertEquals("68.36KB", row.findViewById<TextView>(R.id.textView11).text.toString())
        assertEquals("2", row.findViewById<TextView>(R.id.textView3).text.toString())
        // The folder's size query leaves no cursor open.
        assertTrue(ShadowCloseGuard.getErrors().none { e -> e.stackTrace.any { it.className.startsWith(StorageAnalysisFragment::class.java.name + "\$analyzeDirectory") } })

        // A folder opens in place; Back goes up to the root, then leaves.
        fragment.gridView.performItemClick(fragment.customAdapter.getView(0, null, fragment.gridView), 0, 0)
        waitForList(fragment, File(root, "big"), "a.bin", "b.bin")
        // Back inside a subfolder goes up one level instead of closing the screen.
        activity.onBackPressed()
        waitForList(fragment, root, "big", "small.txt")

        // A file opens.
        fragment.gridView.performItemClick(fragment.customAdapter.getView(1, null, fragment.gridView), 1, 1)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // Long press selects; Delete asks and removes the selection.
        deleteChecked(fragment, 1)
        waitForList(fragment, root, "big")
        assertFalse(small.exists())

        activity.onBackPressed()
        // At the root, Back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    /** Checks [position] as a long press does, presses Delete and confirms; gives the selection mode. */
    private fun deleteChecked(fragment: StorageAnalysisFragment, position: Int): ActionMode {
        fragment.gridView.setItemChecked(position, true)
        // setItemChecked starts the grid's multi-choice action mode. The mode and its callback are
        // private fields of AbsListView, so they are read by reflection.
        val mode = ReflectionHelpers.getField<ActionMode>(fragment.gridView, "mChoiceActionMode")
        val callback = ReflectionHelpers.getField<ActionMode.Callback>(fragment.gridView, "mMultiChoiceModeCallback")
        // Menu item 0 is the one treated as Delete. The confirmation it opens is the latest dialog
        // and is accepted through its positive button.
        callback.onActionItemClicked(mode, mode.menu.getItem(0))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return mode
    }

    @Test
    fun leavingSelectionModeDuringDeleteStillRefreshes() {
        val root = mountStorage()
        writeFile(File(root, "a.bin"), 2000)
        // a.bin at 2000 bytes lists before small.txt at 1000 bytes, so position 1 is small.txt.
        val small = writeFile(File(root, "small.txt"), 1000)
        val fragment = openTool(R.string.systeminfo_interna, Intent().putExtra("path", root.absolutePath)).fragment as StorageAnalysisFragment
        waitForList(fragment, root, "a.bin", "small.txt")

        // The user leaves selection mode before the deletion ends.
        deleteChecked(fragment, 1).finish()
        waitForList(fragment, root, "a.bin")
        assertFalse(small.exists())
    }
}
