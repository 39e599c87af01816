/*
 * Picks an ImageView drawable for a file by testing, in order, for a directory, a parseable APK,
 * and an image or video MIME type from the extension; the first match sets the drawable and
 * returns. An APK the package manager can't parse falls through to the MIME check. Anything
 * unmatched gets the generic file drawable.
 */
package app.battery

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Resources
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import java.io.File

/**
 * Sets a file's icon: an APK's own icon, an image's or video's thumbnail, otherwise the folder or
 * file placeholder.
 */
object IconLoader {
    @JvmStatic
    fun load(activity: Activity?, pm: PackageManager, res: Resources, file: File, imageView: ImageView) {
        val path = file.absolutePath
        if (file.isDirectory) {
            imageView.setImageDrawable(res.getDrawable(R.drawable.kk, null))
            return
        }
        // Text after the last dot, lowercased, so "Clip.MP4" gives "mp4"; a name with no dot, such
        // as "README", gives no extension and can never match "apk".
        val extension = file.name.substringAfterLast('.', "").lowercase()
        if (extension == "apk") {
            // This is null when the archive can't be parsed, and the method then moves on to the
            // MIME check.
            val appInfo = pm.getPackageArchiveInfo(path, 0)?.applicationInfo
            if (appInfo != null) {
                // The icon is read from the archive itself.
                appInfo.sourceDir = path
                appInfo.publicSourceDir = path
                imageView.setImageDrawable(appInfo.loadIcon(pm))
                return
            }
        }
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (type != null && (type.startsWith("image/") || type.startsWith("video/"))) {
            // The thumbnail load is handed a file URI built from the absolute path.
            FormatUtils.loadImage(activity, "file://$path", imageView)
            return
        }
        imageView.setImageDrawable(res.getDrawable(R.drawable.filemanager_text, null))
    }
}
