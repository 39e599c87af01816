/*
 * These are Robolectric tests of the app backup tool's two tabs, run against mounted test storage.
 * Setup installs two packages and writes APK files into the backup folder, registering archive
 * info for each file so that parsing it yields a package and label. Each test opens the tool,
 * waits with idleUntil until both tabs have loaded, and then drives rows and buttons. It checks
 * files, preferences, started intents and toasts. whileReloading lets a test act between a reload
 * thread posting its result and the main looper applying it.
 */
package app.backup

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.PopupMenu
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.confirm
import app.battery.ToolTestSupport.idleUntil
import app.battery.ToolTestSupport.install
import app.battery.ToolTestSupport.mountStorage
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.packageInfo
import app.battery.ToolTestSupport.rowTexts
import app.battery.ToolTestSupport.writeFile
import com.androidassistant.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupFragmentTest {
    private lateinit var folder: File

    @Before
    fun mount() {
        val storage = mountStorage()
        // This maps the apk extension to the package-archive type that the restore test expects on
        // the started intent.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive")
        folder = File(storage, "AndroidAssistant_appbackup")
        // apkSize 3000 gives Notes an APK of that size, which the backup test checks the copied
        // file against.
        install(packageInfo("com.example.notes", "Notes", apkSize = 3000))
        install(packageInfo("com.example.maps", "Maps"))
        // Maps is already backed up, and an older app that is not installed any more too
        backup("Maps 1.0_3.apk", "com.example.maps", "Maps")
        backup("Old 1.0_3.apk", "com.example.old", "Old")
    }

    private fun backup(name: String, pkg: String, label: String) {
        // Registers package info for this file's path, so parsing this archive yields that package
        // and label.
        val file = writeFile(File(folder, name), 1000)
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, packageInfo(pkg, label))
    }

    private fun open(): BackupFragment {
        val fragment = openTool(R.string.tools_appbackup).fragment as BackupFragment
        idleUntil { loaded(fragment) }
        return fragment
    }

    /**
     * Both conditions are needed because the two tabs load separately.
     */
    private fun loaded(fragment: BackupFragment) =
        fragment.appBackupTab.gridView.visibility == View.VISIBLE && fragment.appRestoreTab.progressBar.visibility == View.GONE

    @Test
    fun backsUpTheCheckedAppsIntoTheChosenFolder() {
        val fragment = open()
        val grid = fragment.appBackupTab.gridView
        // Pairs each row's title with its status text, keyed by title.
        val status = rowTexts(grid).zip(rowTexts(grid, R.id.textView3)).toMap()
        assertEquals("", status["Notes 1.0"])
        assertEquals("Backed up", status["Maps 1.0"])

        // Check Notes and Backup: its APK is copied as "label versionName_versionCode.apk"
        val notes = rowTexts(grid).indexOf("Notes 1.0")
        grid.performItemClick(grid.adapter.getView(notes, null, grid), notes, 0)
        fragment.appBackupTab.layout.findViewById<Button>(R.id.button1).performClick()
        // Waits for the full 3000 bytes rather than the file's mere existence, and then for both
        // tabs to reload.
        idleUntil { File(folder, "Notes 1.0_3.apk").length() == 3000L && loaded(fragment) }

        // Tapping the path opens the folder chooser; the chosen folder is kept and both tabs reload
        val chosen = File(folder.parentFile, "MyBackups").apply { mkdirs() }
        fragment.textView.performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val folders = findList(picker.window!!.decorView)!!
        // Steps up from the backup folder to its parent, then into MyBackups.
        folders.performItemClick(null, (0 until folders.adapter.count).first { folders.adapter.getItem(it) == ".." }, 0)
        folders.performItemClick(null, (0 until folders.adapter.count).first { folders.adapter.getItem(it) == "MyBackups" }, 0)
        confirm()
        assertEquals(chosen.path, app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getString("backupto", null))
        assertEquals(chosen.path, fragment.textView.text.toString())
        // MyBackups holds no APKs, so after the reload the restore tab shows its no-app view.
        idleUntil { loaded(fragment) && fragment.appRestoreTab.noApp.visibility == View.VISIBLE }
    }

    /**
     * Searches the dialog's view tree depth-first for the first ListView, which is the folder
     * list.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    @Test
    fun restoresAndDeletesTheCheckedBackups() {
        val tab = open().appRestoreTab
        val grid = tab.gridView
        // Not installed first, then installed
        assertEquals(listOf("Old 1.0", "Maps 1.0"), rowTexts(grid))
        assertEquals(listOf("", "Installed"), rowTexts(grid, R.id.textView3))
        assertTrue(rowTexts(grid, R.id.textView2)[0].startsWith("Size: "))

        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        tab.layout.findViewById<Button>(R.id.button1).performClick()
        // Restoring the checked backup must start a view intent carrying the APK type.
        val started = shadowOf(tab.fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)

        tab.layout.findViewById<Button>(R.id.button2).performClick()
        confirm()
        // Deleting after confirmation removes the file, and the list then reloads to only Maps.
        assertFalse(File(folder, "Old 1.0_3.apk").exists())
        idleUntil { rowTexts(grid) == listOf("Maps 1.0") }
    }

    /** Runs [start], which starts a tab's reload, and waits until its thread has sent the list, not yet taken in. */
    private fun whileReloading(start: () -> Unit) {
        val looper = shadowOf(Looper.getMainLooper())
        // Drains pending work first, so any message queued afterward comes from start.
        looper.idle()
        start()
        // Polls up to 400 times at 25 ms, about 10 s in all, and returns as soon as a message is
        // queued on the main looper, leaving it unrun.
        for (i in 0 until 400) {
            if (!looper.isIdle) return
            Thread.sleep(25)
        }
        throw AssertionError("the reload sent nothing")
    }

    @Test
    fun actsOnTheRowsShownWhileATabReloads() {
        val fragment = open()
        // Backup tab: Check all during a reload (a new sort) checks the rows shown
        val backup = fragment.appBackupTab
        // This button opens a popup whose third item starts a reload.
        backup.layout.findViewById<Button>(R.id.button2).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        whileReloading { shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2)) }
        // Check all runs while the reload's result is still queued, so it must act on the rows
        // currently shown.
        backup.layout.findViewById<Button>(R.id.button3).performClick()
        val grid = backup.gridView
        assertTrue((0 until grid.adapter.count).all { grid.adapter.getView(it, null, grid).findViewById<CheckBox>(R.id.checkBox1).isChecked })

        // Restore tab: Restore during a reload installs the checked backup
        val restore = fragment.appRestoreTab
        restore.gridView.performItemClick(restore.gridView.adapter.getView(0, null, restore.gridView), 0, 0)
        // The loadApks reload is left pending while Restore is pressed.
        whileReloading { restore.loadApks() }
        restore.layout.findViewById<Button>(R.id.button1).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(fragment.requireActivity()).nextStartedActivity?.action)
        idleUntil { loaded(fragment) }
    }

    @Test
    fun saysSoAndLeavesNoFileWhenAnApkCannotBeCopied() {
        val fragment = open()
        // Deletes the Notes APK from the cache directory, so the copy has no source.
        File(app.cacheDir, "apks/com.example.notes.apk").delete()
        val grid = fragment.appBackupTab.gridView
        val notes = rowTexts(grid).indexOf("Notes 1.0")
        grid.performItemClick(grid.adapter.getView(notes, null, grid), notes, 0)
        fragment.appBackupTab.layout.findViewById<Button>(R.id.button1).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Could not back up Notes 1.0" }
        // A failed copy must not leave a partial file in the backup folder.
        assertFalse(File(folder, "Notes 1.0_3.apk").exists())
    }
}
