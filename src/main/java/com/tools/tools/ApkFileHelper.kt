package com.tools.tools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Write access to files as DocumentFiles. Where java.io may not write (a removable card before
 * all-files access), it asks once for the volume's tree (ACTION_OPEN_DOCUMENT_TREE) and keeps the
 * granted tree in the preferences under "treeUri:" + the volume's root.
 */
object ApkFileHelper {
    private const val REQUEST_TREE = 43
    private const val PREF_TREE = "treeUri:"

    /** The volume root whose tree has been asked for and not answered yet. */
    @Volatile
    private var requestedRoot: String? = null

    /** A file or folder with the same access as getDocumentFile. */
    class FileOperation(private val path: String, private val document: DocumentFile) {
        fun isValid(): Boolean = document.exists()

        fun getPath(): String = path

        fun deleteFile(): Boolean = document.delete()
    }

    /**
     * A writable DocumentFile for the path, or null: when the path is not found, or when the
     * volume's tree is not granted yet (then the tree is asked for and the caller retries after
     * handleActivityResult).
     */
    @JvmStatic
    fun getDocumentFile(activity: Activity?, path: String?): DocumentFile? {
        if (activity == null || path == null) return null
        val file = File(path)
        if (canWrite(file)) return DocumentFile.fromFile(file)
        val root = ThemeUtils.getStorageList(activity).map { it.absolutePath }
            .firstOrNull { file.absolutePath == it || file.absolutePath.startsWith("$it/") } ?: return null
        // The primary storage is reached through the storage permission, not a tree.
        if (root == Environment.getExternalStorageDirectory().absolutePath) return null
        val tree = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
            .getString(PREF_TREE + root, null)
        if (tree != null) {
            var document = DocumentFile.fromTreeUri(activity, Uri.parse(tree))
            if (document != null && document.canWrite()) {
                for (name in file.absolutePath.substring(root.length).split('/')) {
                    if (name.isNotEmpty()) document = document?.findFile(name)
                }
                return document
            }
        }
        requestTree(activity, root)
        return null
    }

    /** getDocumentFile's access wrapped as a FileOperation; null where getDocumentFile gives null. */
    @JvmStatic
    fun getFileOperation(context: Context?, path: String?): FileOperation? {
        if (path == null) return null
        val document = if (context is Activity) {
            getDocumentFile(context, path)
        } else if (canWrite(File(path))) {
            DocumentFile.fromFile(File(path))
        } else {
            null
        }
        return if (document == null) null else FileOperation(path, document)
    }

    /**
     * Keeps the tree the user granted (when it is a whole volume). True only for the request
     * getDocumentFile made.
     */
    @JvmStatic
    fun handleActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_TREE) return false
        val root = requestedRoot
        requestedRoot = null
        val uri = data?.data
        if (activity != null && root != null && resultCode == Activity.RESULT_OK && uri != null
            && DocumentsContract.getTreeDocumentId(uri).endsWith(":")
        ) {
            activity.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).edit()
                .putString(PREF_TREE + root, uri.toString()).commit()
        }
        return true
    }

    /** Whether java.io may write there: a folder itself, a file's folder, or their nearest existing parent. */
    private fun canWrite(file: File): Boolean {
        var dir: File? = if (file.isDirectory) file else file.absoluteFile.parentFile
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return dir != null && dir.canWrite()
    }

    private fun requestTree(activity: Activity, root: String) {
        if (requestedRoot != null) return
        requestedRoot = root
        var intent: Intent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val storageManager = activity.getSystemService(StorageManager::class.java)
            intent = storageManager?.getStorageVolume(File(root))?.createOpenDocumentTreeIntent()
        }
        val request = intent ?: Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        activity.runOnUiThread {
            try {
                activity.startActivityForResult(request, REQUEST_TREE)
            } catch (e: Exception) {
                requestedRoot = null
            }
        }
    }
}
