/*
 * Shows one storage directory as a grid of its files and subfolders, largest first, each with its
 * share of the volume's total space. startAnalysis asks for storage access and runs a FileIndexer
 * over the root, showing percent progress. When indexing completes, analyzeDirectory scans one
 * directory on a TaskThread, taking each subfolder's size and entry count from the index's LIST
 * table, and notifyAnalysisDone shows the sorted list on the UI thread. Tapping a folder rescans
 * it, and navigateUp climbs toward the root. A long press starts multi-select, where confirmed
 * deletion runs deleteRecursive on a worker thread and then rescans the directory named in title.
 */
package storage.analysis

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.battery.IconLoader
import com.androidassistant.free.R
import com.tools.tools.ApkFileHelper
import com.tools.tools.ApkInstaller
import com.tools.tools.FormatUtils
import com.tools.tools.StorageAdapter
import com.tools.tools.ThemeUtils
import com.tools.tools.BaseItem
import app.files.FileIndexer
import app.files.TaskThread
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class StorageAnalysisFragment : Fragment() {
    lateinit var layout: LinearLayout
    lateinit var progressText: TextView
    lateinit var progress: View
    lateinit var gridView: GridView
    lateinit var customAdapter: StorageAdapter
    /**
     * Read from storageFile in onActivityCreated before any scan starts; every StorageItem divides
     * its size by this value to get its proportion.
     */
    var totalSpace: Long = 0
        private set
    lateinit var fileIndexer: FileIndexer
    lateinit var storageFile: File
    lateinit var fileItems: MutableList<StorageItem>
    lateinit var pm: PackageManager
    lateinit var res: Resources
    /**
     * The directory being shown or scanned. Each scan's prepare sets it, navigateUp compares it
     * with storageFile, and a scan's finish compares it with its own directory.
     */
    var path: String? = null
    lateinit var title: TextView
    lateinit var dialog: ProgressDialog
    /**
     * Grid positions checked in the action mode, in the order they were checked.
     * onItemCheckedStateChanged fills it, the delete prompt and deleteSelected read it, and
     * clearSelection empties it.
     */
    val selectedPositions: MutableList<Int> = ArrayList()
    /**
     * Counts deleteRecursive calls that got to their end, at every level of recursion.
     * startDeleting resets it to 0 before each deletion run.
     */
    var progressCount = 0
    var alertDialog: AlertDialog? = null

    /**
     * Runs on the UI thread, posted from deleteRecursive, and rebuilds the text only while the
     * dialog is up. For example, after 12 entries the dialog reads "(12)" followed by the wait
     * string.
     */
    private fun updateProgressMessage(fragment: StorageAnalysisFragment) {
        val dialog = fragment.dialog
        if (dialog.isShowing) {
            val builder = StringBuilder()
            builder.append("(")
            builder.append(fragment.progressCount)
            builder.append(")")
            builder.append(fragment.getString(R.string.wait))
            dialog.setMessage(builder.toString())
        }
    }

    /**
     * This touches views, so it runs only inside the UI-thread runnable of notifyAnalysisDone. The
     * adapter gets the new list before the grid is made visible again.
     */
    private fun showResults(fragment: StorageAnalysisFragment) {
        fragment.customAdapter.setItems(fragment.fileItems)
        fragment.progress.visibility = View.GONE
        fragment.gridView.visibility = View.VISIBLE
    }

    /**
     * A directory starts a fresh scan of itself, which also moves path to it. Any other entry is
     * passed by path to ApkInstaller.install.
     */
    private fun onItemClick(fragment: StorageAnalysisFragment, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = fragment.customAdapter.getItem(position) as StorageItem
        if (item.getFile().isDirectory) {
            fragment.analyzeDirectory(item.getFile())
        } else {
            ApkInstaller.install(fragment.activity!!, item.getFile().path)
        }
    }

    /**
     * The permission request is not awaited: the indexer starts straight after, whether or not
     * access has been granted yet. The indexer's callbacks drive the percent text and, once
     * indexing completes, the first scan of storageFile.
     */
    fun startAnalysis() {
        val activity = this.activity!!
        requestStoragePermission(activity, 110)
        if (getActivity() != null) {
            fileIndexer = object : FileIndexer(getActivity(), storageFile) {
                // a hundredth of the media store's file count, 0 until it is known
                private var divisor = 0

                // Integer division by divisor gives the percent. For example, 25000 files give a
                // divisor of 250, so i = 12500 shows 50%. The result is capped at 99 since i can
                // pass the media store's count, and nothing is shown while divisor is 0.
                private fun showIndexProgress(i: Int) {
                    val num = divisor
                    if (num > 0) {
                        val percent = i / num
                        val shown = if (percent >= 100) 99 else percent
                        val textView = this@StorageAnalysisFragment.progressText
                        val builder = StringBuilder()
                        builder.append(shown)
                        builder.append("%")
                        textView.text = builder.toString()
                    }
                }

                // Asks the media store for count(*) over external files. A single-row result sets
                // divisor to a hundredth of that count. Any exception leaves divisor at 0, and so
                // does a count below 100.
                override fun onIndexStart() {
                    try {
                        val contentUri = MediaStore.Files.getContentUri("external")
                        val cursor = this@StorageAnalysisFragment.activity!!.contentResolver
                            .query(contentUri, arrayOf("count(*)"), null, null, null)!!

                        if (cursor.count == 1) {
                            cursor.moveToFirst()
                            divisor = cursor.getInt(0) / 100
                        }
                        cursor.close()
                    } catch (e: Exception) {
                    }

                }

                // Progress arrives off the UI thread, so it is posted. If the activity is gone,
                // the !! throws and running is cleared.
                override fun onIndexProgress(i: Int) {
                    try {
                        this@StorageAnalysisFragment.activity!!.runOnUiThread {
                            showIndexProgress(i)
                        }
                    } catch (e: Exception) {
                        running = false
                    }

                }

                // The first scan starts only here, so the subfolder sums it reads come from the
                // index that has just been built.
                override fun onIndexComplete() {
                    analyzeDirectory(storageFile)
                }
            }
            fileIndexer.start()
        }
    }

    /**
     * Returns true only when every permission in the array is granted (checkSelfPermission returns
     * 0), and the loop stops at the first one that is missing. An empty array gives true.
     */
    protected fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean {
        var missing = false
        val len = permissions.size
        var i = 0
        while (true) {
            if (i < len) {
                if (activity.checkSelfPermission(permissions[i]) != 0) {
                    missing = true
                    break
                }
                i++
            } else {
                break
            }
        }
        println(missing)
        return !missing
    }

    /**
     * Works depth first: a directory's children are handled before the directory itself. Each
     * entry needs a non-null, valid file operation from ApkFileHelper. Its LIST row, matched on
     * _data equal to its absolute path, is deleted before the file, so later scans leave it out of
     * their sums. A directory whose listFiles returns null is skipped entirely.
     */
    fun deleteRecursive(file: File) {
        try {
            if (file.exists() && file.isDirectory) {
                val files = file.listFiles()
                if (files != null) {
                    var i = 0
                    val length = files.size
                    // The length > 0 guard keeps files[0] from being read on an empty folder. The
                    // loop then visits indices 0 through length - 1.
                    if (length > 0) {
                        while (true) {
                            deleteRecursive(files[i])
                            if (i == length - 1) {
                                break
                            }
                            i++
                        }
                    }
                    val fileOperation = ApkFileHelper.getFileOperation(activity, file.absolutePath)
                    if (fileOperation != null && fileOperation.isValid()) {
                        println(fileOperation.getPath())
                        val database = fileIndexer.openDatabase(activity)
                        database.delete("LIST", "_data = ?", arrayOf(file.absolutePath))
                        database.close()
                        fileOperation.deleteFile()
                    }
                }
            } else {
                val fileOperation = ApkFileHelper.getFileOperation(activity, file.absolutePath)
                if (fileOperation != null && fileOperation.isValid()) {
                    println(fileOperation.getPath())
                    val database = fileIndexer.openDatabase(activity)
                    database.delete("LIST", "_data = ?", arrayOf(file.absolutePath))
                    database.close()
                    fileOperation.deleteFile()
                }
            }
            // Counted once for each entry that reached here without an exception, whether or not
            // it was actually deleted. For example, a folder holding 3 files adds 4. An exception
            // skips both the count and the progress update.
            progressCount++
            this.activity!!.runOnUiThread { updateProgressMessage(this) }
        } catch (e: Exception) {

        }

    }

    /**
     * showResults touches views, so it is posted to the UI thread, and the scan's own list becomes
     * fileItems there.
     */
    fun notifyAnalysisDone(items: MutableList<StorageItem>) {
        this.activity!!.runOnUiThread { fileItems = items; showResults(this) }
    }

    /**
     * Returns false at the root so the caller can handle back itself. Otherwise it scans the
     * parent, found by cutting path at its last "/", so "/a/b/c" becomes "/a/b".
     */
    fun navigateUp(): Boolean {
        if (path == storageFile.absolutePath) {
            return false
        } else {
            val currentPath = path!!
            analyzeDirectory(File(currentPath.substring(0, currentPath.lastIndexOf("/"))))
            return true
        }
    }

    /**
     * From Android R on, without all-files access, this opens the system's all-files access screen
     * for this package through startActivityForResult, so the result comes back to
     * onActivityResult. If that throws, it falls back to the runtime request used below R.
     */
    fun requestStoragePermission(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (!Environment.isExternalStorageManager()) {
                    val intent = Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
                    val builder = StringBuilder()
                    builder.append("package:")
                    builder.append(activity.packageName)
                    intent.data = Uri.parse(builder.toString())
                    startActivityForResult(intent, requestCode)
                }
            } catch (e: Exception) {
                val permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                if (!hasPermissions(activity, permissions)) {
                    // The runtime request is made only when both write and read are denied. If
                    // either one is granted, nothing is requested.
                    if (activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0 && activity.checkCallingOrSelfPermission(
                            "android.permission.READ_EXTERNAL_STORAGE"
                        ) != 0
                    ) {
                        activity.requestPermissions(permissions, requestCode)
                    }
                }
            }
        } else {
            val permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
            if (!hasPermissions(activity, permissions)) {
                if (activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0 && activity.checkCallingOrSelfPermission(
                        "android.permission.READ_EXTERNAL_STORAGE"
                    ) != 0
                ) {
                    activity.requestPermissions(permissions, requestCode)
                }
                return
            }
        }
    }

    /**
     * Needs a "path" argument, or the !! throws. storageFile and totalSpace are set before the
     * adapter and any scan, since StorageItem reads totalSpace. A restored instance pops the back
     * stack instead of starting a new analysis.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        fileItems = ArrayList()
        val args = arguments!!
        path = args.getString("path")
        println(path)
        val currentPath = path!!
        storageFile = File(currentPath)
        pm = activity!!.packageManager
        res = resources
        totalSpace = storageFile.totalSpace
        customAdapter = StorageAdapter(activity)
        gridView.setAdapter(customAdapter)
        val fragment = this
        gridView.setOnItemClickListener { parent, view, position, id ->
            onItemClick(fragment, parent, view, position, id)
        }
        // In this modal mode a long press starts the action mode handled by the listener below.
        gridView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        gridView.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            // Builds a fresh dialog and resets progressCount before the worker thread starts, so
            // the count shown begins at 0. Disk and database work then run off the UI thread.
            private fun startDeleting(fragment: StorageAnalysisFragment) {
                dialog = ProgressDialog(this@StorageAnalysisFragment.activity)
                this@StorageAnalysisFragment.dialog.setMessage(this@StorageAnalysisFragment.getString(R.string.wait))
                this@StorageAnalysisFragment.dialog.isIndeterminate = false
                this@StorageAnalysisFragment.dialog.show()
                progressCount = 0
                object : Thread() {
                    override fun run() {
                        deleteSelected(fragment)
                    }
                }.start()
            }

            // Runs on the worker thread and reads positions against the adapter as it was when
            // they were selected. A null file operation for any item stops the loop, so the
            // selected items after it are left alone. Cancelling the dialog and posting
            // clearSelection end every run.
            private fun deleteSelected(fragment: StorageAnalysisFragment) {
                val size = this@StorageAnalysisFragment.selectedPositions.size
                for (i in 0 until size) {
                    try {
                        val item =
                            this@StorageAnalysisFragment.customAdapter.getItem(this@StorageAnalysisFragment.selectedPositions[i]) as StorageItem
                        if (ApkFileHelper.getFileOperation(
                                this@StorageAnalysisFragment.activity, item.getFile().absolutePath
                            ) == null
                        ) {
                            break
                        }
                        this@StorageAnalysisFragment.deleteRecursive(item.getFile())
                    } catch (e: Exception) {

                    }

                }
                this@StorageAnalysisFragment.dialog.cancel()
                this@StorageAnalysisFragment.activity!!.runOnUiThread { clearSelection(this@StorageAnalysisFragment) }
            }

            // After the checks are cleared, this rescans the directory shown in title, which each
            // scan's prepare sets to path.
            private fun clearSelection(fragment: StorageAnalysisFragment) {
                // Each position is taken off selectedPositions here, since unchecking reaches
                // onItemCheckedStateChanged only while the selection mode is still active.
                while (this@StorageAnalysisFragment.selectedPositions.size > 0) {
                    gridView.setItemChecked(this@StorageAnalysisFragment.selectedPositions.removeAt(0), false)
                }
                this@StorageAnalysisFragment.analyzeDirectory(File(this@StorageAnalysisFragment.title.getText().toString()))
            }

            // Only the menu item of order 0 is handled, which is the delete entry added in
            // onCreateActionMode. The prompt lists names separated by blank lines, so items a and
            // b give "\na\n\nb\n\n". Deletion starts only from the positive button, and the dialog
            // is kept in alertDialog so onDestroyView can dismiss it.
            override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
                if (menuItem.order != 0) {
                    return false
                } else {
                    var message = "\n"
                    val size = this@StorageAnalysisFragment.selectedPositions.size
                    var i = 0
                    while (i < size) {
                        val item =
                            this@StorageAnalysisFragment.customAdapter.getItem(this@StorageAnalysisFragment.selectedPositions[i]) as StorageItem
                        val builder = StringBuilder()
                        builder.append(message)
                        builder.append(item.getName())
                        builder.append("\n\n")
                        message = builder.toString()
                        i++
                    }
                    this@StorageAnalysisFragment.alertDialog =
                        AlertDialog.Builder(this@StorageAnalysisFragment.activity)
                            .setTitle(R.string.filemanager_delecttip)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                    startDeleting(this@StorageAnalysisFragment)
                                }
                            }).setNegativeButton(
                                android.R.string.no
                            ) { dialogInterface, i -> }.show()
                    return true
                }
            }

            // Hides the activity's pop_title while the action mode shows. Positions left over from
            // an earlier mode are dropped, and returning true lets the mode start.
            override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                this@StorageAnalysisFragment.activity!!.findViewById<View>(R.id.pop_title).visibility = View.GONE
                gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
                selectedPositions.clear()
                menu.add(0, 0, 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete)
                return true
            }

            override fun onDestroyActionMode(actionMode: ActionMode) {
                this@StorageAnalysisFragment.activity!!.findViewById<View>(R.id.pop_title).visibility = View.VISIBLE
            }

            // Kotlin's remove on a MutableList<Int> removes the value, not the index. The title
            // reads selected/total, such as "3/20".
            override fun onItemCheckedStateChanged(actionMode: ActionMode, position: Int, id: Long, checked: Boolean) {
                if (checked) {
                    selectedPositions.add(position)
                } else {
                    selectedPositions.remove(position)
                }
                val builder = StringBuilder()
                builder.append(selectedPositions.size)
                builder.append("/")
                builder.append(this@StorageAnalysisFragment.customAdapter.getCount())
                actionMode.setTitle(builder.toString())
            }

            // Returning false tells the framework the menu was left unchanged.
            override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                return false
            }
        })
        if (savedInstanceState == null) {
            startAnalysis()
        } else {
            fragmentManager!!.popBackStackImmediate()
        }
    }

    /**
     * Results from the all-files access screen started in requestStoragePermission, and any
     * others, go to ApkFileHelper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ApkFileHelper.handleActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * title comes from the activity's view tree, not this layout, so the host must contain
     * R.id.title. prepare writes it and clearSelection reads it back.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        layout = layoutInflater.inflate(R.layout.pop_storage_analysis, viewGroup, false) as LinearLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        progressText = layout.findViewById<View>(R.id.progressText) as TextView
        progress = layout.findViewById(R.id.progressBar)
        gridView = layout.findViewById<View>(R.id.gridView) as GridView
        title = activity!!.findViewById<View>(R.id.title) as TextView

        return layout
    }

    /**
     * Closes a still-open delete prompt once the fragment's views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val current = alertDialog
        if (current != null && current.isShowing) {
            current.dismiss()
        }
    }

    /**
     * Each call starts a new TaskThread and leaves any earlier scan running; finish keeps an
     * outdated scan from showing its list.
     */
    fun analyzeDirectory(directory: File) {
        object : TaskThread() {
            /**
             * Stays false until execute begins, and onProgress clears it when posting to the UI
             * fails.
             */
            private var keepGoing = false
            // Each scan fills its own list, so a scan still running never touches another's.
            private val items: MutableList<StorageItem> = ArrayList()

            override fun prepare() {
                this@StorageAnalysisFragment.path = directory.absolutePath
                this@StorageAnalysisFragment.activity!!.runOnUiThread {
                    this@StorageAnalysisFragment.progress.visibility = View.VISIBLE
                    this@StorageAnalysisFragment.gridView.visibility = View.GONE
                    this@StorageAnalysisFragment.layout.findViewById<View>(R.id.linearLayout).visibility = View.VISIBLE
                    this@StorageAnalysisFragment.title.setText(this@StorageAnalysisFragment.path)
                    this@StorageAnalysisFragment.progressText.setText("0%")
                }
            }

            /**
             * Files use their own length. Readable folders get sum(_size) and count(_size) over
             * LIST rows whose _data starts with the folder path plus "/", which covers everything
             * indexed beneath it at any depth. Unreadable entries are skipped. With 8 entries,
             * step is 12.5, so index 3 reports 37%.
             */
            override fun execute() {
                keepGoing = true
                val database = fileIndexer.openDatabase(this@StorageAnalysisFragment.activity)
                val currentFiles = directory.listFiles()
                if (currentFiles != null) {
                    val length = currentFiles.size
                    val step = 100.0f / length.toFloat()
                    var i = 0
                    while (i < currentFiles.size && keepGoing) {
                        if (currentFiles[i].canRead()) {
                            if (currentFiles[i].isFile) {
                                items.add(StorageItem(currentFiles[i]))
                            } else {
                                val cursor = database.query(
                                    "LIST",
                                    arrayOf("sum(_size)", "count(_size)"),
                                    "_data like ?",
                                    arrayOf(currentFiles[i].absolutePath + "/%"),
                                    null,
                                    null,
                                    null
                                )!!
                                if (cursor.count == 1) {
                                    cursor.moveToFirst()
                                    items.add(
                                        StorageItem(
                                            currentFiles[i],
                                            cursor.getLong(0),
                                            cursor.getString(1)
                                        )
                                    )
                                }
                                cursor.close()
                            }
                            onProgress((i * step).toInt())
                        }
                        i++
                    }
                }
                database.close()
            }

            override fun finish() {
                // keepGoing is false once onProgress failed because the activity was gone, so
                // nothing is sorted or shown then. Nor is a scan whose directory is no longer path,
                // so an older scan that ends last cannot replace the list of the one shown.
                if (keepGoing && this@StorageAnalysisFragment.path == directory.absolutePath) {
                    // Sorts descending by size, so the largest entry comes first. Collections.sort
                    // is stable, so entries of equal size keep their listing order.
                    val storageItemComparator = object : Comparator<StorageItem> {
                        override fun compare(storageItem: StorageItem, storageItem2: StorageItem): Int {
                            return when {
                                storageItem.getSize() > storageItem2.getSize() -> -1
                                storageItem.getSize() < storageItem2.getSize() -> 1
                                else -> 0
                            }
                        }
                    }
                    Collections.sort(items, storageItemComparator)
                    this@StorageAnalysisFragment.notifyAnalysisDone(items)
                }
            }

            /**
             * If the activity is gone, the !! throws, and clearing keepGoing ends the loop in
             * execute and stops finish from showing results.
             */
            fun onProgress(i: Int) {
                try {
                    this@StorageAnalysisFragment.activity!!
                        .runOnUiThread { this@StorageAnalysisFragment.progressText.setText("${i}%") }
                } catch (e: Exception) {
                    keepGoing = false
                }
            }
        }.start()
    }

    /**
     * Inner so that it can read totalSpace, activity, pm and res from the fragment. proportion is
     * the percent of the volume, so 2 GB on a 64 GB volume gives 3.125.
     */
    inner class StorageItem : BaseItem {
        private val file: File
        private val name: String
        private var size: Long
        private var proportion: Float
        private val subtitle: String
        private val proportionText: String

        /**
         * Used for plain files. The subtitle "1" counts the file itself, matching the entry count
         * a folder gets from the index.
         */
        constructor(itemFile: File) : super() {
            this.file = itemFile
            this.name = this.file.getName()
            this.size = this.file.length()
            this.subtitle = "1"
            this.proportion = this.size * 100.0f / totalSpace
            this.proportionText = FormatUtils.getProportion(this.proportion)
        }

        /**
         * Used for folders, with the size and entry count taken from the LIST aggregate in
         * execute.
         */
        constructor(itemFile: File, itemSize: Long, itemSubtitle: String) : super() {
            file = itemFile
            name = itemFile.name
            size = itemSize
            subtitle = itemSubtitle
            proportion = itemSize * 100.0f / totalSpace
            proportionText = FormatUtils.getProportion(proportion)
        }

        /**
         * The highlight bar's width is set in a post, because the frame has no measured width
         * until layout. A 400 px frame at 3.125% gives a 12 px bar.
         */
        override fun createView(): View {
            val view = View.inflate(activity, R.layout.pop_item_i_2t_3t, null)
            view.setBackgroundColor(
                ThemeUtils.getAttrColor(
                    activity,
                    R.attr.color_item_background
                )
            )
            IconLoader.load(activity!!, pm, res, file, view.findViewById<View>(R.id.imageView1) as ImageView)
            (view.findViewById<View>(R.id.textView1) as TextView).text = this.name
            (view.findViewById<View>(R.id.textView11) as TextView).text = FormatUtils.formatSize(size)
            (view.findViewById<View>(R.id.textView2) as TextView).text = proportionText
            (view.findViewById<View>(R.id.textView3) as TextView).text = subtitle
            val frame = view.findViewById<View>(R.id.framelayout)
            val bar = view.findViewById<View>(R.id.linearLayout)
            bar.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_highlightColor))
            // This replaces the background colour set a few lines above with the themed selector.
            view.setBackgroundResource(
                ThemeUtils.getAttrColor(
                    activity,
                    R.attr.reference_selector
                )
            )
            bar.post {
                bar.layoutParams = FrameLayout.LayoutParams(
                    (frame.width * proportion / 100).toInt(),
                    bar.height
                )
            }
            return view
        }

        fun getFile(): File = file
        fun getName(): String = name
        fun getSize(): Long = size
    }
}
