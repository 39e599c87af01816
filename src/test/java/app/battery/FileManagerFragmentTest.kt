/*
 * Tests the file manager tool against real files under mounted storage. Each test passes a start
 * folder in the "path" extra. Taps move down into folders or open files, and back presses move up
 * until the start folder is reached, where back finishes the activity. Without all-files access,
 * the tool must request that access and list nothing.
 */
package app.battery

import android.content.Intent
import android.provider.Settings
import android.widget.ListView
import app.battery.ToolTestSupport.mountStorage
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.setAllFilesAccess
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerFragmentTest {
    /**
     * Wraps openTool with the file manager's string id, so each test passes only its extras.
     */
    private fun open(extras: Intent) = openTool(R.string.tools_fileManager, extras)

    /**
     * Uses each adapter item's own toString, which shows a folder as its name with a trailing
     * slash.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun opensFoldersAndFilesAndGoesUpToTheStartFolder() {
        val root = File(mountStorage(), "sd")
        File(root, "Music").mkdirs()
        File(root, "Music/song.mp3").writeText("x")
        File(root, "notes.txt").writeText("x")
        val activity = open(Intent().putExtra("path", root.path))
        val list = activity.findViewById<ListView>(R.id.listView1)
        assertEquals(listOf("Music/", "notes.txt"), names(list))

        // A null view is enough because the click is given by position, and position 0 is Music/.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("song.mp3"), names(list))
        // Position 0 inside Music is song.mp3. Opening a file starts an ACTION_VIEW intent instead
        // of changing the list.
        list.performItemClick(null, 0, 0)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // The first back goes from Music up to the start folder, so the activity stays open.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(listOf("Music/", "notes.txt"), names(list))
        // Back pressed at the start folder itself finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAToolIdTheFileManagerShowsAndBackGoesUp() {
        val root = File(mountStorage(), "sd")
        File(root, "Music/song.mp3").apply { parentFile!!.mkdirs() }.writeText("x")
        // Tool id 0 names no tool, yet the activity must still show the file manager for the path
        // extra.
        val activity = openTool(0, Intent().putExtra("path", root.path))
        val list = activity.findViewById<ListView>(R.id.listView1)
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("song.mp3"), names(list))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(listOf("Music/"), names(list))
    }

    @Test
    fun withoutStorageAccessAsksForAllFilesAccess() {
        mountStorage()
        setAllFilesAccess(false)
        val activity = open(Intent())
        // The access request goes out through startActivityForResult, so it is read from the
        // for-result queue.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        // The list stays empty while access is missing.
        assertEquals(0, activity.findViewById<ListView>(R.id.listView1).count)
    }
}
