package com.tools.tools

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens a file with the app that handles its type; an .apk goes to the package installer.
 */
object ApkInstaller {
    /** The FileProvider declared in the manifest (paths in res/xml/file_paths.xml). */
    const val AUTHORITY = "com.androidassistant.free.fileprovider"

    @JvmStatic
    fun install(activity: Activity?, path: String?) {
        if (activity == null || path == null) return
        val file = File(path)
        val extension = file.name.substringAfterLast('.', "").lowercase()
        val type = if (extension == "apk") {
            "application/vnd.android.package-archive"
        } else {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(FileProvider.getUriForFile(activity, AUTHORITY, file), type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // No app handles the type, or the file lies outside the provider's paths.
        }
    }
}
