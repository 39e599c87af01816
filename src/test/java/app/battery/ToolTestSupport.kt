package app.battery

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.androidassistant.free.R
import com.brarilor.ToolsFramageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Apps, files and the tool host that the app-tool tests share. */
object ToolTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** Opens the tool with string id [fragmentId] as the app does, and gives the screen and its fragment. */
    fun open(fragmentId: Int): Pair<ToolsFramageManager, Fragment> {
        val intent = Intent(app, ToolsFramageManager::class.java).putExtra("fragmentId", fragmentId)
        val activity = Robolectric.buildActivity(ToolsFramageManager::class.java, intent).setup().get()
        return activity to activity.fragment
    }

    /** Presses OK on the dialog shown last; its click arrives through the main looper. */
    fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds, letting the tools' loader threads finish. */
    fun idleUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 400) {
            looper.idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    /** Writes a file of [size] bytes. */
    fun writeFile(file: File, size: Int): File {
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(size))
        return file
    }

    /** A package whose APK is a real file of [apkSize] bytes, as the package manager reports it. */
    fun packageInfo(pkg: String, label: String, apkSize: Int = 2048, flags: Int = 0): PackageInfo {
        val apk = writeFile(File(app.cacheDir, "apks/$pkg.apk"), apkSize)
        return PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            versionCode = 3
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                this.flags = flags
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
        }
    }

    fun install(info: PackageInfo): PackageInfo {
        shadowOf(app.packageManager).installPackage(info)
        return info
    }

    /** A boot receiver of the package, as queryBroadcastReceivers(BOOT_COMPLETED) gives it. */
    fun bootReceiver(info: PackageInfo) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = info.packageName
            name = info.packageName + ".BootReceiver"
            applicationInfo = info.applicationInfo
        }
    }

    /** Builds each row of the grid's adapter and gives the text of [textId] in it. */
    fun rowTexts(grid: AbsListView, textId: Int = R.id.textView1): List<String> =
        (0 until grid.adapter.count).map { rowText(grid.adapter.getView(it, null, grid), textId) }

    fun rowText(row: View, textId: Int) = row.findViewById<TextView>(textId).text.toString()
}
