package app.picker

import android.app.Activity
import android.app.AlertDialog
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.tools.tools.ThemeUtils
import java.io.File

/**
 * A folder chooser dialog, shown on construction: the current path, ".." to go up, the
 * sub-folders to go down, and OK, which passes the current path to onPathSelected.
 */
abstract class PathPicker(activity: Activity?, startDir: File?, titleRes: Int) {
    private var current: File = Environment.getExternalStorageDirectory()
    private val folders = ArrayList<File>()

    init {
        var dir = startDir
        // A start folder that doesn't exist yet opens at its nearest existing parent.
        while (dir != null && !dir.isDirectory) dir = dir.parentFile
        if (dir != null) current = dir
        if (activity != null) show(activity, titleRes)
    }

    abstract fun onPathSelected(path: String)

    private fun show(activity: Activity, titleRes: Int) {
        val padding = ThemeUtils.dpToPx(activity, 16).toInt()
        val pathView = TextView(activity)
        pathView.setPadding(padding, padding / 2, padding, padding / 2)
        val listView = ListView(activity)
        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
        listView.adapter = adapter
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(pathView)
        layout.addView(listView)
        fun fill() {
            pathView.text = current.absolutePath
            folders.clear()
            adapter.clear()
            val parent = current.parentFile
            // ".." only where the parent can be listed.
            if (parent != null && parent.listFiles() != null) {
                folders.add(parent)
                adapter.add("..")
            }
            val children = current.listFiles { f -> f.isDirectory }?.sortedBy { it.name.lowercase() } ?: emptyList()
            for (child in children) {
                folders.add(child)
                adapter.add(child.name)
            }
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            current = folders[position]
            fill()
        }
        fill()
        AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> onPathSelected(current.absolutePath) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
