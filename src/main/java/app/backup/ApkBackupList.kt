/*
 * Lists the APK files found directly in the fragment's backup folder as a grid of checkable items,
 * and lets the user install or delete the checked ones. createView inflates the layout, creates
 * the adapter and wires the button bar, and it has to run before loadApks because the handler and
 * every ApkItem use the views, adapter and pm it sets. loadApks scans on a worker thread and posts
 * the result to handler, which replaces apks, sorts it and shows either the grid or the empty
 * text. apks is shared by the handler, the button actions and the adapter's sort, which copies it
 * into the adapter.
 */
package app.backup

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.androidassistant.free.R
import com.tools.tools.ApkFileHelper
import com.tools.tools.ApkInstaller
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils
import java.io.File
import java.text.Collator
import java.util.Collections
import java.util.Locale

class ApkBackupList(val fragment: BackupFragment) {
    lateinit var myAdapter: ApkAdapter
    lateinit var progressBar: LinearLayout
    lateinit var noApp: TextView

    lateinit var layout: View
    lateinit var pm: PackageManager
    lateinit var gridView: GridView

    /**
     * Touched only on the main thread. sort reorders it in place and then refills the adapter from
     * it.
     */
    val apks = mutableListOf<ApkItem>()
    /**
     * Pixel size that icons are scaled to. It is assigned in the init block at the end of the
     * class.
     */
    val iconSize: Int
    lateinit var layoutInflater: LayoutInflater
    /**
     * Holds only the state set by the check-all button. Ticking single boxes does not change it.
     */
    private var allChecked = false

    /**
     * Created with no looper argument, so it handles messages on the thread that built this
     * object. A message with what 0 carries the scanned list in obj.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    gridView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                0 -> {
                    // Sorts by the saved "sort" preference once the scan has finished. View
                    // changes happen here because loadApks scans on a worker thread, into a list
                    // of its own that replaces apks here, on the main thread.
                    apks.clear()
                    @Suppress("UNCHECKED_CAST")
                    apks.addAll(msg.obj as List<ApkItem>)
                    myAdapter.sort(fragment.sp.getInt("sort", 0))
                    progressBar.visibility = View.GONE
                    if (apks.size == 0) {
                        noApp.visibility = View.VISIBLE
                        gridView.visibility = View.GONE
                    } else {
                        noApp.visibility = View.GONE
                        gridView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Toggles the row's checkbox rather than the flag, so the checkbox listener updates checked.
     * cb is the checkbox of the row most recently built for this item.
     */
    private fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val ai = myAdapter.getItem(position) as ApkItem
        ai.cb.isChecked = !ai.checked
    }

    /**
     * Starts one install request per checked item, in list order.
     */
    private fun onRestoreClick(v: View) {
        for (ai in apks) {
            if (ai.checked) {
                ApkInstaller.install(fragment.activity!!, ai.path)
            }
        }
    }

    /**
     * The break means at most one dialog is shown, however many items are checked. The checked
     * flags are read again when the user confirms.
     */
    private fun onDeleteClick(v: View) {
        for (ai in apks) {
            if (ai.checked) {
                AlertDialog.Builder(fragment.activity)
                    .setMessage(R.string.confirm_del_file)
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        onDeleteConfirm(
                            dialog, which
                        )
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, which ->
                        onDeleteCancel(
                            dialog, which
                        )
                    }
                    .show()
                break
            }
        }
    }

    /**
     * A null document file is skipped. Afterwards the list is rebuilt through the fragment, not
     * rescanned here.
     */
    private fun onDeleteConfirm(dialog: DialogInterface, which: Int) {
        for (ai in apks) {
            if (ai.checked) {
                val backupFile = ApkFileHelper.getDocumentFile(fragment.activity, ai.path)
                backupFile?.delete()
            }
        }
        refresh()
    }

    private fun onDeleteCancel(dialog: DialogInterface, which: Int) {}

    /**
     * Sets every item's flag. notifyDataSetChanged rebuilds the rows, and each new row copies its
     * item's flag into its new checkbox.
     */
    private fun onCheckAllClick(buttons: Array<Button>, v: View) {
        allChecked = !allChecked
        for (ai in apks) ai.checked = allChecked
        myAdapter.notifyDataSetChanged()
        if (allChecked) {
            buttons[2].setText(R.string.uncheckall)
        } else {
            buttons[2].setText(R.string.checkall)
        }
    }

    fun loadApks() {
        Thread {
            // The worker fills its own list, so apks is never touched off the main thread.
            // backupPath must be non-null, or this thread throws before posting anything.
            val found = mutableListOf<ApkItem>()
            val root = fragment.backupPath!!
            scanDirectory(File(root), found)
            handler.obtainMessage(0, found).sendToTarget()
        }.start()
    }

    /**
     * Looks only at direct children, not subfolders. A null file or a folder that cannot be listed
     * returns with nothing added. The suffix test is case-sensitive, so "a.apk" matches and
     * "a.APK" does not. An archive that cannot be parsed makes ApkItem throw, and that file is
     * skipped.
     */
    fun scanDirectory(file: File?, found: MutableList<ApkItem>) {
        val files = file?.listFiles() ?: return
        for (i in files.indices) {
            if (files[i].isFile) {
                val name = files[i].name
                if (name.endsWith("apk")) {
                    try {
                        val ai = ApkItem(files[i].path)
                        found.add(ai)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun createView(): View {
        layoutInflater = LayoutInflater.from(fragment.activity)
        pm = fragment.activity!!.packageManager
        this.layout = layoutInflater.inflate(R.layout.appbackup_main, null)
        noApp = layout.findViewById<View>(R.id.noapps) as TextView
        progressBar = layout.findViewById<View>(R.id.progressBar) as LinearLayout
        gridView = layout.findViewById<View>(R.id.gridView) as GridView
        myAdapter = ApkAdapter(fragment.activity!!)
        gridView.adapter = myAdapter
        // about one column per 350 pixels of screen width
        val column = FormatUtils.getScreenWidth(fragment.activity) / 350
        gridView.numColumns = if (column < 1) 1 else column
        gridView.setOnItemClickListener { parent, view, position, id ->
            onItemClick(
                parent,
                view,
                position,
                id
            )
        }
        setupButtons()
        return layout
    }

    /**
     * Shows and tints the button bar, then labels its buttons restore, delete and check all.
     * allChecked is reset here so it matches the label.
     */
    private fun setupButtons() {
        layout.findViewById<View>(R.id.linearLayout).visibility = View.VISIBLE
        layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(
            ThemeUtils.getAttrColor(fragment.activity, R.attr.color_buttonbar)
        )
        val buttons = arrayOf(
            layout.findViewById<View>(R.id.button1) as Button,
            layout.findViewById<View>(R.id.button2) as Button,
            layout.findViewById<View>(R.id.button3) as Button
        )
        buttons[0].setText(R.string.appbackup_restore)
        buttons[0].setOnClickListener { onRestoreClick(it) }
        buttons[1].setText(R.string.delete)
        buttons[1].setOnClickListener { onDeleteClick(it) }
        allChecked = false
        buttons[2].setText(R.string.checkall)
        buttons[2].setOnClickListener { onCheckAllClick(buttons, it) }
    }

    fun refresh() {
        fragment.refreshTabs()
    }

    /**
     * The adapter keeps its own copy of the items, which sort refills. The base layout passed here
     * goes unused because getView builds every row itself.
     */
    inner class ApkAdapter(context: Context) :
        ArrayAdapter<ApkItem>(context, android.R.layout.simple_list_item_1) {
        /**
         * Compares lowercased labels with the default locale's Collator. Labels include the
         * version name, so two versions of one app sort next to each other.
         */
        private fun compareByName(ai1: ApkItem, ai2: ApkItem): Int {
            return Collator.getInstance()
                .compare(ai1.label.lowercase(Locale.getDefault()), ai2.label.lowercase(Locale.getDefault()))
        }

        /**
         * Newest first: modified 200 against 100 returns -1, so the 200 item comes first.
         */
        private fun compareByModified(ai1: ApkItem, ai2: ApkItem): Int {
            return if (ai1.modified > ai2.modified) -1 else if (ai1.modified < ai2.modified) 1 else 0
        }

        /**
         * Largest file first, using the same pattern as compareByModified.
         */
        private fun compareBySize(ai1: ApkItem, ai2: ApkItem): Int {
            return if (ai1.size > ai2.size) -1 else if (ai1.size < ai2.size) 1 else 0
        }

        /**
         * Type 0 sorts by name, 1 by date and 2 by size. Any other value leaves comparator null.
         * Any exception from the sort is only logged, and the list keeps its current order.
         */
        fun sort(type: Int) {
            var comparator: Comparator<ApkItem>? = null
            try {
                when (type) {
                    0 -> {
                        comparator = Comparator { ai1: ApkItem, ai2: ApkItem ->
                            compareByName(ai1, ai2)
                        }
                    }
                    1 -> {
                        comparator = Comparator { ai1: ApkItem, ai2: ApkItem ->
                            compareByModified(ai1, ai2)
                        }
                    }
                    2 -> {
                        comparator = Comparator { ai1: ApkItem, ai2: ApkItem ->
                            compareBySize(ai1, ai2)
                        }
                    }
                }
                Collections.sort(apks, comparator)
            } catch (e: Exception) {
                println("dddddddddddddddd: " + e.message)
                e.printStackTrace()
            }
            // move items whose package is already installed towards the end
            var i = apks.size - 1
            var count = 0
            while (i >= 0) {
                val entry = apks[i]
                if (entry.status != null) {
                    apks.add(apks.size - count, entry)
                    apks.removeAt(i)
                    count++
                }
                i--
            }
            clear()
            for (ai in apks) {
                add(ai)
            }
            // Called after the adapter is refilled, so the grid redraws from the new order.
            this.notifyDataSetInvalidated()
        }

        /**
         * convertView is ignored, so every call inflates a fresh row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getItem(position)!!.createItemView()
        }
    }

    /**
     * Reads all metadata when the item is constructed. The !! throws if the file cannot be parsed
     * as a package, and scanDirectory catches that.
     */
    inner class ApkItem(val path: String) {
        private val packageInfo: PackageInfo
        private var icon: Bitmap? = null
        lateinit var appInfo: String
        lateinit var cb: CheckBox
        val label: String
        val size: Long
        val modified: Long
        var checked = false
        var status: String? = null
            private set

        init {
            packageInfo = pm.getPackageArchiveInfo(path, PackageManager.MATCH_UNINSTALLED_PACKAGES)!!
            val info = packageInfo.applicationInfo
            // Pointing the source dirs at the archive lets loadLabel and loadIcon read that file's
            // resources.
            info.sourceDir = path
            info.publicSourceDir = path
            label = info.loadLabel(pm).toString() + " " + packageInfo.versionName
            val file = File(path)
            size = file.length()
            modified = file.lastModified()
            // getPackageInfo throws when the package is not installed, and status then stays null.
            // Otherwise status is the upgrade text if the installed versionCode is lower
            // (installed 5, archive 7) and the installed text if it is equal or higher.
            try {
                status = if (pm.getPackageInfo(packageInfo.packageName,
                        0).versionCode < packageInfo.versionCode) {
                    fragment.getString(R.string.installer_upgrade)
                } else {
                    fragment.getString(R.string.installer_installed)
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Also runs for changes made in code, such as the one in onItemClick.
         */
        private fun onCheckChanged(button: CompoundButton, isChecked: Boolean) {
            checked = isChecked
            cb.invalidate()
        }

        fun createItemView(): View {
            // Only the first call, or one after a failed icon load, runs loadIcon. That run also
            // sets appInfo before it is read below.
            if (icon == null) {
                loadIcon()
            }
            val result = layoutInflater.inflate(R.layout.item_icon_text2v_text_cb, null)
            result.setBackgroundColor(ThemeUtils.getAttrColor(fragment.activity, R.attr.color_item_background))
            (result.findViewById<View>(R.id.imageView1) as ImageView).setImageBitmap(icon)
            (result.findViewById<View>(R.id.textView1) as TextView).text = label
            (result.findViewById<View>(R.id.textView2) as TextView).text = appInfo
            (result.findViewById<View>(R.id.textView3) as TextView).text = status
            // Replaced each time a row is built, so cb always points at the newest row's checkbox.
            cb = result.findViewById<View>(R.id.checkBox1) as CheckBox
            // The state is set before the listener is attached, so restoring it does not fire
            // onCheckChanged.
            cb.isChecked = checked
            cb.setOnCheckedChangeListener { button, isChecked -> onCheckChanged(button, isChecked) }
            return result
        }

        /**
         * A failed icon load is swallowed and icon stays null, so the load is retried on each
         * later row build. appInfo is set even when the icon fails.
         */
        fun loadIcon() {
            try {
                icon = FormatUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm), iconSize)
            } catch (e: Exception) {
            }
            appInfo = (fragment.getString(R.string.size) + ": " + FormatUtils.formatSize(size)
                    + ", " + fragment.getString(R.string.time) + ": " + FormatUtils.formatDate(modified))
        }
    }

    init {
        // Runs at construction time, so the fragment's resources must already be available.
        iconSize = fragment.resources.getDimensionPixelSize(R.dimen.size_30)
    }
}
