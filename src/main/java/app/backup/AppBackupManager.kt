/*
 * Lists the device's non-system apps in a grid, marks those whose package name and version code
 * match an APK already in the backup folder, and copies the checked apps' APKs into that folder.
 * createView must run first, because it sets packageManager, layoutInflater and the views that
 * AppItem, the loaders and the handler use. reload then scans the backup folder and the installed
 * packages on a worker thread. It hands the new list to handler, which sorts it and moves
 * backed-up apps last. The backup button sends message 4, whose worker copies each checked APK
 * through copyFile, advances a progress dialog and finally sends -1 to close it.
 */
package app.backup

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.documentfile.provider.DocumentFile

import com.androidassistant.free.R
import com.tools.tools.ApkFileHelper
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils

import java.io.File
import java.text.Collator
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * Uses the owning fragment's activity, backupPath, sp preferences and refreshTabs. One instance
 * holds the views, the adapter and the shared items list.
 */
class AppBackupManager internal constructor(val fragment: BackupFragment) {
    /**
     * Assigned only in createView, so reload must not run before it: AppItem's init and
     * loadBackupNames both read this.
     */
    lateinit var packageManager: PackageManager
    lateinit var layoutInflater: LayoutInflater

    /**
     * Wraps one installed package. The label, size, time and backup mark are read once here, while
     * the icon and info text are loaded lazily when the first view is created.
     */
    inner class AppItem internal constructor(pi: PackageInfo) {
        /**
         * Points at the checkbox of the most recently created view for this item. The grid's click
         * listener toggles it, and that change comes back through onCheckChanged.
         */
        lateinit var checkBox: CheckBox
        /**
         * The item's selection state. Each new view copies it, check-all overwrites it, and the
         * backup thread reads it through isChecked.
         */
        private var checked = false

        private val packageInfo: PackageInfo
        val apkPath: String
        private val packageName: String
        private var icon: Bitmap? = null
        lateinit var appInfo: String
        val label: String
        var backupLabel: String? = null
            private set
        val size: Long
        val modified: Long
        val versionCode // app version information
                : String

        init {
            this.packageInfo = pi
            this.apkPath = pi.applicationInfo.publicSourceDir
            this.packageName = this.packageInfo.packageName
            // App label plus version name. For example, an app labelled Notes with versionName 2.1
            // gives "Notes 2.1", which is also the first part of its backup file name.
            this.label = (this.packageInfo.applicationInfo.loadLabel(packageManager).toString() + " " + this.packageInfo
                    .versionName)
            // Size and time come from the installed APK file. File.length and lastModified return
            // 0 if that file cannot be read.
            this.size = File(this.packageInfo.applicationInfo.sourceDir).length()
            this.modified = File(this.packageInfo.applicationInfo.sourceDir).lastModified()
            this.versionCode = this.packageInfo.versionCode.toString()
            // Uses the same key format loadBackupNames builds: package name followed directly by
            // version code, so com.example.notes with code 12 gives com.example.notes12.
            // backupNames must be filled before the items are built, and reload does it in that
            // order.
            if (backupNames.contains(this.packageName + this.versionCode)) {
                backupLabel = fragment.getString(R.string.appbackup_hasbackup)
            }
        }

        /**
         * Runs for user taps on the box and for the grid click's programmatic toggle, so checked
         * follows the visible box.
         */
        private fun onCheckChanged(button: CompoundButton, value: Boolean) {
            this.checked = value
            checkBox.invalidate()
        }

        val isChecked: Boolean
            get() {
                return this.checked
            }

        fun setChecked(value: Boolean) {
            this.checked = value
        }

        /**
         * A failed icon load is ignored and leaves icon null, so createItemView calls this again
         * for every new view of that item. appInfo is set after the try, so it is ready once this
         * has run.
         */
        fun loadIconAndText() {
            try {
                this.icon = FormatUtils.drawableToBitmap(this.packageInfo.applicationInfo.loadIcon(packageManager), iconSize)
            } catch (e: Exception) {
            }


            this.appInfo = (fragment.getString(R.string.size) + ": " + FormatUtils.formatSize(this.size) + ", "
                    + fragment.getString(R.string.time) + ": " + FormatUtils.formatDate(this.modified))

        }

        /**
         * Builds a fresh view on every call. The checkbox state is restored before the listener is
         * attached, so restoring it does not go through onCheckChanged.
         */
        fun createItemView(): View {
            if (this.icon == null) {
                loadIconAndText()
            }
            // set item view
            val view = layoutInflater.inflate(R.layout.item_icon_text2v_text_cb, null)
            view.setBackgroundColor(ThemeUtils.getAttrColor(fragment.activity, R.attr.color_item_background))

            val image = view.findViewById<View>(R.id.imageView1) as ImageView
            image.setImageBitmap(this.icon)

            val textView1 = view.findViewById<View>(R.id.textView1) as TextView
            textView1.text = this.label
            val textView2 = view.findViewById<View>(R.id.textView2) as TextView
            textView2.text = this.appInfo
            val textView3 = view.findViewById<View>(R.id.textView3) as TextView
            // Null unless a matching backup was found, which leaves the third line empty.
            textView3.text = this.backupLabel
            checkBox = view.findViewById<View>(R.id.checkBox1) as CheckBox
            checkBox.isChecked = this.checked
            checkBox.setOnCheckedChangeListener { button, isChecked ->
                onCheckChanged(button, isChecked)
            }
            return view
        }
    }

    /**
     * Keeps its own copy of items, filled by moveBackedUpToEnd. Row views come only from
     * AppItem.createItemView.
     */
    inner class AppListAdapter(context: Context) : ArrayAdapter<AppItem>(context, android.R.layout.simple_list_item_1) {
        /**
         * 0 sorts by lowercased label using the default-locale Collator. 1 puts the newest
         * modification time first. 2 puts the largest APK first. Any exception during sorting is
         * caught and ignored.
         */
        fun sortBy(i: Int) {
            var comparator: Comparator<AppItem>? = null
            try {
                if (i == 0) {
                    comparator = Comparator { left, right ->
                        val instance = Collator.getInstance()
                        instance.compare(left.label.lowercase(), right.label.lowercase())
                    }
                } else if (i == 1) {
                    comparator = Comparator { left, right ->
                        if (left.modified > right.modified) {
                            -1
                        } else if (left.modified < right.modified) {
                            1
                        } else {
                            0
                        }
                    }
                } else if (i == 2) {
                    comparator = Comparator { left, right ->
                        if (left.size > right.size) {
                            -1
                        } else if (left.size < right.size) {
                            1
                        } else {
                            0
                        }
                    }
                }
                Collections.sort(items, comparator)
            } catch (e: Exception) {

            }

        }

        /**
         * Ignores the recycled view and builds a new one each time. Scrolling therefore rebuilds
         * rows, and each row re-reads its item's checked state.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            val item = getItem(i)

            return item!!.createItemView()
        }

        // moves the items that already have a backup to the end, keeping their order
        fun moveBackedUpToEnd() {
            // Walks from the last index down. Each backed-up item is inserted just before the ones
            // already moved, and its old slot is then removed. Example with A (backed up), B, C
            // (backed up): C stays last, B stays, and A is inserted at index 2 and removed at 0,
            // giving B, A, C.
            var i = items.size - 1
            if (i >= 0) {
                var moved = 0
                while (true) {
                    val next = i - 1
                    val item = items[i]
                    if (item.backupLabel != null) {
                        // The insert comes before the removal at the lower index i, so the list
                        // briefly grows by one. The index size minus moved places each new item
                        // ahead of the block already moved.
                        items.add(items.size - moved, item)
                        items.removeAt(i)
                        moved++
                    }
                    if (next < 0) {
                        break
                    }
                    i = next
                }
            }
            // The adapter holds its own copy of the list; sortBy and message 0 only change items,
            // so the grid shows the new order only after this rebuild.
            clear()
            for (item in items) {
                add(item)
            }
            notifyDataSetInvalidated()
        }
    }

    lateinit var gridView: GridView
    lateinit var progressBar: LinearLayout
    lateinit var layout: View
    val iconSize: Int
    var progressDialog: ProgressDialog? = null
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the manager. Its messages touch views, so that thread has to be the UI thread.
     */
    val handler = object : Handler() {

        override fun handleMessage(m: Message) {
            // Message codes: 0 carries a reloaded list in obj, 1 swaps the grid for the progress
            // bar, -1 closes the backup dialog, and 4 starts a backup of the checked items.
            when (m.what) {
                0 -> {
                    // The reload thread's own list replaces items here, on the main thread, so
                    // check-all and backup never see it half built.
                    items.clear()
                    @Suppress("UNCHECKED_CAST")
                    items.addAll(m.obj as List<AppItem>)
                    // Applies the stored sort choice, defaulting to 0 for label order. It then
                    // moves backed-up apps last, which also copies the list into the adapter.
                    adapter.sortBy(fragment.sp.getInt("sort", 0))
                    adapter.moveBackedUpToEnd()
                    gridView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                1 -> {
                    gridView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                -1 -> {
                    // The dialog is cancelled only while the activity is present and not
                    // finishing.
                    if (fragment.activity != null && !fragment.activity!!.isFinishing && progressDialog != null) {
                        progressDialog!!.cancel()
                    }
                }
                4 -> {
                    // Counting first lets the dialog's max equal the number of apps to copy. When
                    // none are checked, nothing happens.
                    var checkedCount = 0
                    for (item in items) {
                        if (item.isChecked) {
                            checkedCount++
                        }
                    }
                    if (checkedCount != 0) {

                        progressDialog = ProgressDialog(fragment.activity)
                        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        progressDialog!!.setTitle(R.string.wait)
                        progressDialog!!.isIndeterminate = false
                        progressDialog!!.setCancelable(false)
                        progressDialog!!.max = checkedCount
                        progressDialog!!.show()
                        // Copied here, so a reload handing over its list does not change it under
                        // the backup thread.
                        val checkedItems = ArrayList(items)
                        Thread {
                            // Resolves the backup folder as a DocumentFile. If it is null, nothing
                            // is copied, and only the -1 message is sent to close the dialog.
                            val backupDir = ApkFileHelper.getDocumentFile(fragment.activity, fragment.backupPath)
                            if (backupDir != null) {
                                var done = 0
                                for (item in checkedItems) {
                                    // The copied list holds the same AppItem objects, so each
                                    // item's current check state decides here whether it is
                                    // copied.
                                    if (item.isChecked) {
                                        try {
                                            // The file name is the label, an underscore and the
                                            // version code, for example "Notes 2.1_12", created
                                            // with the APK MIME type.
                                            val target = backupDir.createFile("application/vnd.android.package-archive", item.label + "_" + item.versionCode)

                                            copyFile(fragment.activity!!, DocumentFile.fromFile(File(item.apkPath)), target)
                                        } catch (e: Exception) {
                                            post {
                                                Toast.makeText(layout.context, layout.context.getString(R.string.appbackup_failed, item.label), Toast.LENGTH_SHORT).show()
                                            }
                                        }

                                        // Counts every checked item that was attempted, failed
                                        // ones included, so the bar reaches its max and any
                                        // attempt triggers the tab refresh below.
                                        progressDialog!!.progress = ++done
                                    }
                                }
                                if (done != 0) {
                                    refreshFragment()
                                }
                            }
                            // Sent whether or not the folder resolved, so the non-cancelable
                            // dialog is closed in both cases.
                            sendEmptyMessage(-1)
                        }.start()
                    }
                }
            }
        }
    }
    lateinit var adapter: AppListAdapter
    /**
     * Replaced only in message 0 on the handler's thread. It is read by check-all, the backup
     * snapshot and the adapter rebuild.
     */
    val items = ArrayList<AppItem>()
    /**
     * Holds one key per APK found in the backup folder, made of package name plus version code.
     * loadBackupNames clears and refills it on the reload thread before the AppItems are built.
     */
    val backupNames = ArrayList<String>()

    /**
     * Records what the check-all button did last, not whether every item is checked. Single taps
     * do not change it.
     */
    private var allChecked: Boolean = false

    /**
     * Each call starts a new thread. If calls overlap, each sends its own message 0, and the last
     * one handled decides the list.
     */
    fun reload() {
        Thread {
            this@AppBackupManager.loadBackupNames()
            // Runs off the main thread and builds a list of its own; handler message 0 puts it
            // in items, sorts it and updates the UI on the main thread.
            this@AppBackupManager.handler.obtainMessage(0, this@AppBackupManager.loadInstalledApps()).sendToTarget()
        }.start()

    }

    /**
     * Flag 0 asks for no extra package data. Any exception returns whatever was collected so far,
     * which may be an empty list.
     */
    fun loadInstalledApps(): ArrayList<AppItem> {
        val list:List<PackageInfo>
        val apps = ArrayList<AppItem>()
        try {
            list = packageManager.getInstalledPackages(0)
            for (pi in list) {
                // Keeps only apps that are not system apps.
                if (pi.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                    apps.add(AppItem(pi))
                }
            }
        } catch (e: Exception) {

        }
        return apps
    }

    /**
     * Reads each file directly under backupPath whose name ends in apk. A file that fails to parse
     * is skipped by the inner catch, including when getPackageArchiveInfo returns null and the !!
     * throws.
     */
    fun loadBackupNames() {
        try {
            this.backupNames.clear()
            val backupPath = fragment.backupPath!!
            val file = File(backupPath)
            if (file.exists() && file.isDirectory) {
                val files = file.listFiles()
                if (files != null) {
                    for (backupFile in files) {
                        if (backupFile != null) {
                            try {
                                if (backupFile.isFile && backupFile.name.endsWith("apk")) {
                                    val path = backupFile.path
                                    val packArchiveInfo = packageManager.getPackageArchiveInfo(path, PackageManager.MATCH_UNINSTALLED_PACKAGES)!!
                                    val applicationInfo = packArchiveInfo.applicationInfo
                                    applicationInfo.sourceDir = path
                                    applicationInfo.publicSourceDir = path
                                    this.backupNames.add(applicationInfo.packageName + packArchiveInfo.versionCode)
                                }
                            } catch (e: Exception) {
                            }

                        }
                    }
                }
            } else {
                // When the folder is missing, creation is tried both with mkdirs and through the
                // parent's DocumentFile, and backupNames stays empty. Example:
                // /storage/emulated/0/Backup splits into dirName Backup and parentPath
                // /storage/emulated/0.
                file.mkdirs()
                val dirName = backupPath.substring(backupPath.lastIndexOf('/') + 1)
                val parentPath = backupPath.substring(0, backupPath.lastIndexOf('/'))
                val parentDir = ApkFileHelper.getDocumentFile(fragment.activity, parentPath)
                parentDir?.createDirectory(dirName)
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Icon edge length in pixels, fixed for the manager's lifetime and used by loadIconAndText.
     */
    init {
        this.iconSize = fragment.resources.getDimensionPixelSize(R.dimen.size_30)
    }

    /**
     * Must run before reload, because it assigns packageManager, layoutInflater, the views and the
     * adapter that the loaders and handler messages use.
     */
    fun createView(): View {
        packageManager = fragment.activity!!.getPackageManager()
        this.layoutInflater = LayoutInflater.from(fragment.activity)
        this.layout = this.layoutInflater.inflate(R.layout.appbackup_main, null)
        this.progressBar = layout.findViewById<View>(R.id.progressBar) as LinearLayout
        this.gridView = layout.findViewById<View>(R.id.gridView) as GridView
        this.adapter = AppListAdapter(fragment.activity!!)
        this.gridView.adapter = this.adapter
        // Gives about one column per 350 pixels of screen width, with at least one. For example,
        // 1080 pixels gives 3 columns and 300 pixels gives 1.
        var i = FormatUtils.getScreenWidth(fragment.activity) / 350
        if (i < 1) {
            i = 1
        }
        this.gridView.numColumns = i
        // Toggles the checkbox of the item's latest view. The checkbox listener then updates the
        // item's checked state.
        this.gridView.setOnItemClickListener { adapterView, view, position, id ->
            val item = adapter.getItem(position)!!
            item.checkBox.isChecked = !item.checkBox.isChecked
        }
        setupButtons()
        return layout
    }

    fun setupButtons() {
        layout.findViewById<View>(R.id.linearLayout).visibility = View.VISIBLE
        layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(ThemeUtils.getAttrColor(fragment.activity, R.attr.color_buttonbar))

        val buttons = arrayOf(layout.findViewById<View>(R.id.button1) as Button, layout.findViewById<View>(R.id.button2) as Button, layout.findViewById<View>(R.id.button3) as Button)

        buttons[0].setText(R.string.appbackup_backup)

        // Only posts message 4. Counting, the dialog and the copying all happen in the handler and
        // its worker thread.
        buttons[0].setOnClickListener { _ -> handler.sendEmptyMessage(4) }

        buttons[1].setText(R.string.installer_Sort)
        buttons[1].setOnClickListener { view ->
            val popupMenu = PopupMenu(this@AppBackupManager.fragment.activity, view)
            popupMenu.menuInflater.inflate(R.menu.process_s, popupMenu.menu)
            var menuItem = popupMenu.menu.getItem(0)
            menuItem.title = this@AppBackupManager.fragment.getString(R.string.name)
            menuItem = popupMenu.menu.getItem(1)
            menuItem.title = this@AppBackupManager.fragment.getString(R.string.time)
            menuItem = popupMenu.menu.getItem(2)
            menuItem.title = this@AppBackupManager.fragment.getString(R.string.size)
            // Marks the current choice in the menu. A stored value of 3 or more marks nothing.
            val i = this@AppBackupManager.fragment.sp.getInt("sort", 0)
            if (i < 3) {
                popupMenu.menu.getItem(i).isChecked = true
            }
            popupMenu.setOnMenuItemClickListener { clickedItem ->
                fragment.sp.edit().putInt("sort", clickedItem.order).commit()
                reload()
                true
            }
            popupMenu.show()
        }

        // Reset each time the buttons are set up, so the button starts out as check all.
        this.allChecked = false
        buttons[2].setText(R.string.checkall)
        buttons[2].setOnClickListener { _ ->
            allChecked = !allChecked
            // Sets each item's state directly without touching views. notifyDataSetChanged then
            // rebuilds the rows, which read the new state.
            for (item in items) {
                item.setChecked(allChecked)
            }
            adapter.notifyDataSetChanged()
            if (allChecked)
                buttons[2].setText(R.string.uncheckall)
            else
                buttons[2].setText(R.string.checkall)
        }
    }

    /**
     * Called from the backup worker thread after at least one item was attempted.
     */
    fun refreshFragment() {
        fragment.refreshTabs()
    }

    companion object {
        /**
         * Copies the source document's bytes into target through the content resolver in 5120-byte
         * chunks. A null target returns without copying or throwing.
         */
        fun copyFile(context: Context, sourceFile: DocumentFile, target: DocumentFile?) {
            if (target != null)
                try {
                    // A failure deletes the partial file and is rethrown, so callers can tell a
                    // failed copy from a good one. Both streams are closed either way.
                    context.contentResolver.openOutputStream(target.uri).use { openOutputStream ->
                        context.contentResolver.openInputStream(sourceFile.uri).use { openInputStream ->
                            val buf = ByteArray(5120)
                            // read returns -1 at end of stream and may fill less than the buffer,
                            // so each round writes only len bytes.
                            var len = openInputStream!!.read(buf)

                            while (len != -1) {
                                openOutputStream!!.write(buf, 0, len)
                                len = openInputStream.read(buf)
                            }
                        }
                    }
                } catch (e: Exception) {
                    val message :String = "ssssssssss: " + e.message
                    println(message)
                    target.delete()
                    throw e
                }

        }
    }
}
