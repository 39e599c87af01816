/*
 * Tests the tool that finds .apk files in storage and lists them with their state against
 * installed packages. Storage is mounted before each test. apk() writes a file of a given size and
 * registers the package that the package manager reports for that path, and open() waits for the
 * tool's scan task to finish. The main test checks the listing and status, sorts by size, then
 * installs and deletes a checked file. The other tests cover empty storage and refused all-files
 * access.
 */
package app.battery

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.AsyncTask
import android.provider.Settings
import android.widget.Button
import android.widget.PopupMenu
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.confirm
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.launch
import app.battery.ToolTestSupport.mountStorage
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.packageInfo
import app.battery.ToolTestSupport.rowTexts
import app.battery.ToolTestSupport.setAllFilesAccess
import app.battery.ToolTestSupport.writeFile
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallerFragmentTest {
    /**
     * Set by mount before each test, so apk() and the file checks share one storage root.
     */
    private lateinit var storage: File

    @Before
    fun mount() {
        storage = mountStorage()
    }

    /** An .apk file in the storage whose archive is the package [pkg] at [versionCode]. */
    private fun apk(path: String, size: Int, pkg: String, label: String, versionCode: Int): File {
        // Only the size matters for the listing. The bytes are not a real archive, so the package
        // data comes from setPackageArchiveInfo below.
        val file = writeFile(File(storage, path), size.toLong())
        // versionName "2.0" produces the "Label 2.0" row text asserted below. versionCode is
        // compared with that of the installed package.
        val info: PackageInfo = packageInfo(pkg, label).apply { versionName = "2.0"; this.versionCode = versionCode }
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, info)
        return file
    }

    private fun open(): InstallerFragment {
        val fragment = openTool(R.string.tools_installer).fragment as InstallerFragment
        // The scan runs on an AsyncTask, and until its status is FINISHED the grid may still be
        // incomplete.
        idleUntil { fragment.task.status == AsyncTask.Status.FINISHED }
        return fragment
    }

    @Test
    fun listsApksWithStatusInstallsAndDeletesTheCheckedOnes() {
        // packageInfo sets versionCode 3, so the notes.apk registered at versionCode 5 is newer.
        install(packageInfo("com.example.notes", "Notes"))          // versionCode 3
        apk("Download/notes.apk", 5000, "com.example.notes", "Notes", 5)
        // This file sits two folders deep and its package is not installed.
        apk("apps/old/game.apk", 9000, "com.example.game", "Game", 1)
        // Not an .apk, so it must not appear in the list.
        writeFile(File(storage, "Download/readme.txt"), 100)
        val fragment = open()
        val grid = fragment.gridView
        assertEquals(setOf("Notes 2.0", "Game 2.0"), rowTexts(grid).toSet())
        // Pairs each row's label with its status text. Version 5 over installed 3 gives "Upgrade",
        // and a package that is not installed gives an empty status.
        assertEquals(mapOf("Notes 2.0" to "Upgrade", "Game 2.0" to ""), rowTexts(grid).zip(rowTexts(grid, R.id.textView3)).toMap())

        // Sort by size: largest first
        fragment.layout.findViewById<Button>(R.id.button1).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 2 of the sort menu sorts by size, so Game at 9000 bytes comes before Notes at 5000.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        assertEquals(listOf("Game 2.0", "Notes 2.0"), rowTexts(grid))

        // Check Game: Install opens it with the package installer
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        fragment.layout.findViewById<Button>(R.id.button2).performClick()
        val started = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The Android package MIME type is what hands the file to the package installer.
        assertEquals("application/vnd.android.package-archive", started.type)

        // Delete asks, removes it and scans again
        fragment.layout.findViewById<Button>(R.id.button3).performClick()
        // Delete first asks in a dialog, and the file is removed only after OK.
        confirm()
        assertFalse(File(storage, "apps/old/game.apk").exists())
        // Deleting starts a new scan, so the wait needs the task finished and the grid down to
        // Notes alone.
        idleUntil { fragment.task.status == AsyncTask.Status.FINISHED && rowTexts(grid) == listOf("Notes 2.0") }
    }

    @Test
    fun saysSoWhenNoApkIsFound() {
        val fragment = open()
        assertEquals(0, fragment.gridView.adapter.count)
        // With nothing found, the text is the "no" string filled with the file word.
        assertEquals(app.getString(R.string.systemcleaner_info_no, app.getString(R.string.file_details_file)),
            fragment.textView.text.toString())
    }

    @Test
    fun opensTheAllFilesAccessScreenOnlyOnce() {
        setAllFilesAccess(false)
        // launch is used instead of openTool because the controller is needed to drive the
        // lifecycle later.
        val controller = launch(R.string.tools_installer)
        val activity = controller.get()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // Back from it without granting access: the screen is not opened again
        controller.pause().stop().start().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
        val fragment = activity.fragment as InstallerFragment
        // The scan still runs to the end without access.
        idleUntil { fragment.task.status == AsyncTask.Status.FINISHED }
    }
}
