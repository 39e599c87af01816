package app.battery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.androidassistant.free.R
import com.tools.tools.ApkInstaller
import com.tools.tools.ThemeUtils
import java.io.File

/**
 * The "File manager" tool: lists the folder in argument "path" (the storage root when absent),
 * folders first. Tapping a folder opens it, tapping a file opens it through ApkInstaller.
 */
class FileManagerFragment : Fragment() {
    lateinit var startDir: File
    lateinit var currentDir: File
    lateinit var pathView: TextView
    lateinit var listView: ListView
    val files = ArrayList<File>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.filemanager_main, container, false)
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        pathView = layout.findViewById<View>(R.id.textView) as TextView
        listView = layout.findViewById<View>(R.id.listView1) as ListView
        startDir = File(arguments?.getString("path") ?: Environment.getExternalStorageDirectory().absolutePath)
        currentDir = startDir
        listView.setOnItemClickListener { _, _, position, _ ->
            val file = files[position]
            if (file.isDirectory) showFolder(file) else ApkInstaller.install(requireActivity(), file.absolutePath)
        }
        return layout
    }

    override fun onStart() {
        super.onStart()
        // Without storage access the list fills when the screen comes back with it.
        if (requestStoragePermission(requireActivity(), 89)) showFolder(currentDir)
    }

    fun showFolder(dir: File) {
        currentDir = dir
        pathView.text = dir.absolutePath
        files.clear()
        dir.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))?.let { files.addAll(it) }
        listView.adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1,
            files.map { if (it.isDirectory) it.name + "/" else it.name })
    }

    /** Goes to the parent folder; false at the start folder, so Back leaves the tool. */
    fun goUp(): Boolean {
        if (currentDir == startDir) return false
        showFolder(currentDir.parentFile!!)
        return true
    }

    /**
     * From Android 11 opens the all-files access settings, otherwise (or if that fails) asks for
     * the storage permissions; true when access is already held.
     */
    fun requestStoragePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) return true
            try {
                startActivityForResult(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.packageName)), requestCode)
                return false
            } catch (e: Exception) {
            }
        }
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true
        activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
        return false
    }
}
