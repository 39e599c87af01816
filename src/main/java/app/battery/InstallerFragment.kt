/*
 * Lists every APK file found on external storage in a checkable grid, and lets the user install or
 * delete the checked ones. Each onStart builds the adapter and starts a ScanTask, which walks the
 * storage folders on a background thread. Each APK it finds is posted through handler as an
 * AppItem, and the handler then re-sorts the shared files list into InstallerAdapter. The adapter
 * loads an item's icon, install status and summary the first time that item is drawn. onStop
 * clears running, which ends the folder walk and keeps late progress text from being written.
 */
package app.battery

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.androidassistant.free.R
import com.tools.tools.ApkInstaller
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils
import java.io.File
import java.text.Collator
import java.util.Collections

class InstallerFragment : Fragment() {

    /**
     * Replaced on every onStart and after each delete, so onStop only cancels the most recent
     * scan.
     */
    lateinit var task: ScanTask
    /**
     * Cleared by onStop to end the scan loop early; the scan sets it back to true each time it
     * begins.
     */
    var running = true
    /**
     * Number of directory entries visited so far, folders included, shown as the denominator of
     * the progress text.
     */
    var count = 0
    lateinit var preferences: SharedPreferences
    lateinit var gridView: GridView
    lateinit var layout: LinearLayout
    lateinit var textView: TextView
    lateinit var packageManager: PackageManager
    lateinit var appResources: Resources
    var iconSize: Int = 0
        private set
    lateinit var waitText: String
    lateinit var inflater: LayoutInflater
    lateinit var progressBar: LinearLayout
    lateinit var adapter: InstallerAdapter
    private var dialog: AlertDialog? = null
    private var permissionAsked = false
    /**
     * Holds the items in the current sort order; the adapter copies them in after each sort. Only
     * main-thread code adds to or clears it.
     */
    val files = ArrayList<AppItem>()

    // 0 shows the progress view, -1 adds an APK the scan found to files and refreshes the sorted list
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    0 -> {
                        gridView.visibility = View.GONE
                        progressBar.visibility = View.VISIBLE
                    }
                    -1 -> {
                        files.add(msg.obj as AppItem)
                        adapter.sort(preferences.getInt("sort", 0))
                        gridView.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
            }

        }
    }

    override fun onStart() {
        super.onStart()
        packageManager = activity!!.packageManager
        preferences = activity!!.getPreferences(Context.MODE_PRIVATE)
        adapter = InstallerAdapter(activity!!)
        gridView = this.layout!!.findViewById(R.id.listView1)
        progressBar = this.layout!!.findViewById(R.id.progressBar)
        gridView.adapter = adapter
        // Fits one column per 350 pixels of screen width: 1080 gives 3 columns, while 300 would
        // give 0 and is raised to 1.
        var columns = FormatUtils.getScreenWidth(activity) / 350
        if (columns < 1) {
            columns = 1
        }
        gridView.numColumns = columns
        gridView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
            val item = adapter.getItem(position)!!
            // Flipping the checkbox fires its change listener, which is what sets item.checked;
            // this relies on the item's view having been created by getView.
            item.checkBox.isChecked = !item.checked
        }
        layout!!.findViewById<Button>(R.id.button1).setOnClickListener { view ->
            val popupMenu = PopupMenu(activity, view)
            popupMenu.menuInflater.inflate(R.menu.process_s, popupMenu.menu)
            popupMenu.menu.getItem(0).title = getString(R.string.name)
            popupMenu.menu.getItem(1).title = getString(R.string.time)
            popupMenu.menu.getItem(2).title = getString(R.string.size)
            // The three menu entries hold sort values 0 to 2 (name, time, size), so any other
            // stored value leaves nothing checked.
            val sort = preferences.getInt("sort", 0)
            if (sort < 3) {
                popupMenu.menu.getItem(sort).isChecked = true
            }
            popupMenu.setOnMenuItemClickListener { menuItem ->
                preferences.edit().putInt("sort", menuItem.order).commit()
                adapter.sort(preferences.getInt("sort", 0))
                true
            }
            popupMenu.show()
        }
        layout!!.findViewById<Button>(R.id.button2).setOnClickListener {
            // Hands each checked path to ApkInstaller.install, in the list's current order.
            for (appItem in files) {
                if (appItem.checked) {
                    ApkInstaller.install(activity!!, appItem.path)
                }
            }
        }
        layout!!.findViewById<Button>(R.id.button3).setOnClickListener {
            for (appItem in files) {
                if (appItem.checked) {
                    // Only the first checked item opens the dialog, and the break stops further
                    // dialogs; the OK action then deletes every checked file. If nothing is
                    // checked, nothing happens.
                    dialog = AlertDialog.Builder(activity)
                            .setMessage(R.string.confirm_del_file)
                            .setPositiveButton(android.R.string.ok) { dialogInterface, which ->
                                for (checkedItem in files) {
                                    if (checkedItem.checked) {
                                        File(checkedItem.path).delete()
                                    }
                                }
                                // After deleting, the grid is hidden and a fresh scan rebuilds the
                                // list, since files is cleared in onPreExecute.
                                handler.sendEmptyMessage(0)
                                task = ScanTask()
                                task.execute("")
                            }
                            .setNegativeButton(android.R.string.cancel) { dialogInterface, which -> }
                            .show()
                    break
                }
            }
        }

        // Hides the grid behind the progress view until the first APK arrives.
        handler.sendEmptyMessage(0)
        // The scan starts right away, without waiting for the permission result. Access is asked
        // once, so coming back from the settings screen without granting it does not reopen it.
        if (!permissionAsked) {
            permissionAsked = true
            requestStoragePermission(this.activity!!, 130)
        }
        task = ScanTask()
        task.execute("")
    }

    override fun onStop() {
        running = false
        if (task.status == AsyncTask.Status.RUNNING) {
            task.cancel(true)
        }
        super.onStop()
    }

    /**
     * Returns true only if every listed permission is granted; it stops at the first denied one.
     * An empty array counts as granted.
     */
    protected fun checkPermissions(currentActivity: Activity, permissions: Array<String>): Boolean {
        var denied = false
        for (perm in permissions) {
            val status = currentActivity.checkSelfPermission(perm)
            if (status != PackageManager.PERMISSION_GRANTED) {
                denied = true
                break
            }
        }
        return !denied
    }

    /**
     * On Android 11 and later, opens the system screen for all-files access to this package unless
     * that access is already held. The result comes back to this fragment under requestCode.
     */
    fun requestStoragePermission(currentActivity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val uri = Uri.parse("package:" + currentActivity.packageName)
                val storagePermissionNode = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                val intent = Intent(storagePermissionNode, uri)
                startActivityForResult(intent, requestCode)
            }
        } else {
            //below android 11
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            // Below Android 11, a request is sent only when both storage permissions are denied;
            // if just one is missing, nothing is asked.
            if (!checkPermissions(currentActivity, permissions)) {
                val writeExternalStoragePermission = currentActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val readExternalStoragePermission = currentActivity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED && readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    currentActivity.requestPermissions(permissions, requestCode)
                }
            }
        }
    }

    /**
     * Runs before onStart, which relies on layout, textView, inflater and iconSize being set here.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        layout = layoutInflater.inflate(R.layout.installer_main, viewGroup, false) as LinearLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_buttonbar))
        textView = layout.findViewById(R.id.textView1)

        appResources = resources
        // Pixel size used to scale each APK icon into a bitmap in loadDetails.
        iconSize = appResources.getDimensionPixelSize(R.dimen.size_20)
        waitText = getString(R.string.wait)
        this.inflater = layoutInflater
        return layout
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Closes a delete confirmation that is still open so it does not outlive the view.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }

    /**
     * Walks storage breadth-first: directories are queued at the end of dirs and taken from the
     * front.
     */
    inner class ScanTask : AsyncTask<String, Int, String>() {
        override fun doInBackground(vararg strings: String): String? {
            // A task cancelled before it starts returns at once without touching count or the
            // progress view.
            if (isCancelled) {
                return null
            }
            count = 0
            publishProgress(0)
            running = true
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // Starts from the storage roots that ThemeUtils.getStorageList reports, falling
                // back to the primary external storage directory when it reports none.
                val dirs = ThemeUtils.getStorageList(activity)
                if (dirs.isEmpty()) {
                    dirs.add(Environment.getExternalStorageDirectory())
                }
                while (dirs.isNotEmpty() && running) {
                    val dir = dirs.removeAt(0)
                    val entries = dir.listFiles()
                    // Unreadable folders give null from listFiles and are skipped.
                    if (entries != null && entries.isNotEmpty()) {
                        for (file in entries) {
                            if (file.isDirectory) {
                                dirs.add(file)
                            } else if (file.name.endsWith("apk")) {
                                val appItem = AppItem(file)
                                // Each APK found is added to files on the main thread, which re-sorts
                                // and redraws the whole list, so results appear while the scan
                                // continues.
                                handler.obtainMessage(-1, appItem).sendToTarget()
                            }
                            // Every entry counts toward progress, files and folders alike. For
                            // example, a folder holding 2 APKs and 8 other entries ends at count
                            // 10.
                            count += 1
                            publishProgress(0)
                        }
                    }
                }
            }
            handler.sendEmptyMessage(2)
            return null
        }

        override fun onPreExecute() {
            // Runs on the main thread, the only one that changes files.
            files.clear()
        }

        override fun onProgressUpdate(vararg values: Int?) {
            // Progress values carry no data; each update just redraws the counter text.
            updateProgress(*values)
        }

        override fun onPostExecute(string: String?) {
            onScanFinished(string)
        }

        override fun onCancelled() {

        }

        fun onScanFinished(string: String?) {
            // The "no files" message is shown only when the scan was not stopped by onStop and
            // found no APK.
            if (running && files.isEmpty()) {
                layout.findViewById<View>(R.id.progressBar1).visibility = View.GONE
                textView.setText(getString(R.string.systemcleaner_info_no, getString(R.string.file_details_file)))
            }
        }

        fun updateProgress(vararg values: Int?) {
            if (running) {
                // Shows APKs added so far over entries visited, for example "( 2/10 ) " followed
                // by the wait text. files.size can lag behind, because additions arrive through
                // handler messages.
                textView.setText("( " + files.size + "/" + count + " ) " + waitText)
            }
        }
    }

    inner class InstallerAdapter(context: Context) : ArrayAdapter<AppItem>(context, android.R.layout.simple_list_item_1) {
        /**
         * Sorts files in place, then rebuilds the adapter contents from it. Type 0 sorts by name,
         * 1 by date and 2 by size; any exception from sorting is caught, and the rebuild still
         * runs.
         */
        fun sort(type: Int) {
            try {
                val comparator: Comparator<in AppItem>? = when (type) {
                    0 -> Comparator { a0, a1 -> compareByName(a0, a1) }
                    1 -> Comparator { a, b -> compareByDate(a, b) }
                    2 -> Comparator { a, b -> compareBySize(a, b) }
                    else -> null
                }
                Collections.sort(files, comparator)
            } catch (e: Exception) {
                println("dddddddddddddddd: ${e.message}")
            }
            clear()

            for (i in files.indices) {
                add(files[i])
            }
            notifyDataSetInvalidated()
        }

        /**
         * Creates a new view on every call. Details are loaded once per item, because loadDetails
         * always sets summary at its end.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)!!
            if (item.summary == null) {
                item.loadDetails()
            }
            return item.createView()
        }

        private fun compareByName(appItem1: AppItem, appItem2: AppItem): Int {
            // Compares lowercased labels with the default locale's Collator, so the order follows
            // that locale's rules.
            return Collator.getInstance().compare(appItem1.label!!.lowercase(), appItem2.label!!.lowercase())
        }

        /**
         * Sorts newest first: the item with the larger modification time comes before the other.
         */
        private fun compareByDate(appItem1: AppItem, appItem2: AppItem): Int {
            return if (appItem1.lastModified > appItem2.lastModified) {
                -1
            } else if (appItem1.lastModified < appItem2.lastModified) {
                1
            } else {
                0
            }
        }

        /**
         * Sorts largest first; equal sizes compare as 0, keeping their relative order under
         * Collections.sort.
         */
        private fun compareBySize(appItem1: AppItem, appItem2: AppItem): Int {
            return if (appItem1.size > appItem2.size) {
                -1
            } else if (appItem1.size < appItem2.size) {
                1
            } else {
                0
            }
        }
    }

    /**
     * Reads the archive's package data once on construction; the icon, install status and summary
     * are filled in later by loadDetails.
     */
    inner class AppItem(file: File) {
        private var icon: Bitmap? = null
        lateinit var packageInfo: PackageInfo
        var summary: String? = null
            private set
        lateinit var path: String
        private var status: String? = null
        lateinit var checkBox: CheckBox
        var checked: Boolean = false
            private set
        var label: String? = null
            private set
        var size: Long = 0
            private set
        var lastModified: Long = 0
            private set

        init {
            try {
                path = file.path

                // If the archive cannot be parsed, the !! throws, the exception is caught and
                // label stays null, so the fallback below applies.
                packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.MATCH_UNINSTALLED_PACKAGES)!!
                // Pointing both source directories at the archive lets PackageManager read the
                // label and icon out of the uninstalled APK.
                packageInfo.applicationInfo.sourceDir = path
                packageInfo.applicationInfo.publicSourceDir = path
                // Label joins the app name and version name, for example "Notes 2.1".
                label = "${packageInfo.applicationInfo.loadLabel(packageManager)} ${packageInfo.versionName}"
            } catch (e: Exception) {
            }

            try {
                if (label == null) {
                    label = getString(R.string.unknown)
                }
            } catch (e: Exception) {
            }

            // File time and size are read even when parsing failed, so date and size sorting still
            // work for every item.
            lastModified = file.lastModified()
            size = file.length()
        }

        /**
         * Uses the default install drawable, tinted with the theme color, until loadDetails has
         * produced an icon bitmap.
         */
        fun createView(): View {
            val inflate = inflater.inflate(R.layout.item_icon_text2v_text_cb, null)
            inflate.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_item_background))
            if (icon == null) {
                val imageView = inflate.findViewById<ImageView>(R.id.imageView1)
                imageView.setImageDrawable(ThemeUtils.getTintedDrawable(appResources, R.drawable.pop_install, ThemeUtils.getAttrColor(activity, R.attr.color_imagetint)))
            } else {
                val imageView = inflate.findViewById<ImageView>(R.id.imageView1)
                imageView.setImageBitmap(icon)
            }


            val textView = inflate.findViewById<TextView>(R.id.textView1)
            textView.text = label

            val textView2 = inflate.findViewById<TextView>(R.id.textView2)
            textView2.text = summary

            val textView3 = inflate.findViewById<TextView>(R.id.textView3)
            textView3.text = status

            val checkBox = inflate.findViewById<CheckBox>(R.id.checkBox1)
            // Keeps only the most recently created checkbox, which the grid's item click handler
            // toggles.
            this.checkBox = checkBox
            checkBox.isChecked = checked
            // The listener is the only place checked changes, so item state follows the on-screen
            // box.
            checkBox.setOnCheckedChangeListener { compoundButton, isChecked ->
                checked = isChecked
                this.checkBox.invalidate()
            }
            return inflate
        }

        fun loadDetails() {
            try {
                icon = FormatUtils.drawableToBitmap(packageManager.getApplicationIcon(packageInfo.applicationInfo), iconSize)
            } catch (e: Exception) {
            }

            try {
                // If a package with the same name is installed with a lower versionCode, the APK
                // is marked as an upgrade; otherwise it is marked installed. When the package is
                // not installed, getPackageInfo throws and status stays null.
                if (packageManager.getPackageInfo(packageInfo.packageName, 0).versionCode < packageInfo.versionCode) {
                    status = getString(R.string.installer_upgrade)
                } else {
                    status = getString(R.string.installer_installed)
                }
            } catch (e: Exception) {
            }

            // Setting summary last marks the item as loaded, so getView does not call this again.
            summary = "${getString(R.string.size)}: ${FormatUtils.formatSize(size)}, ${getString(R.string.time)}: ${FormatUtils.formatDate(lastModified)}"
        }
    }
}
