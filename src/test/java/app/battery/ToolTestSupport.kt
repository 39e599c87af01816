package app.battery

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import assistant.cleanassistant.MyAccessibilityService
import com.androidassistant.free.R
import com.brarilor.ToolsFramageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.RandomAccessFile

/** What the tests share: the app, its tool host, installed apps, grants, storage and files. */
object ToolTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the tool with string id [fragmentId] in ToolsFramageManager as the app does, with any [extras]. */
    @JvmStatic @JvmOverloads
    fun launch(fragmentId: Int, extras: Intent? = null): ActivityController<ToolsFramageManager> {
        val intent = Intent(app, ToolsFramageManager::class.java)
        if (extras != null) intent.putExtras(extras)
        val controller = Robolectric.buildActivity(ToolsFramageManager::class.java, intent.putExtra("fragmentId", fragmentId)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** Opens the tool as [launch] does and gives its screen; the tool's fragment is its `fragment`. */
    @JvmStatic @JvmOverloads
    fun openTool(fragmentId: Int, extras: Intent? = null): ToolsFramageManager = launch(fragmentId, extras).get()

    /** Presses OK on the dialog shown last; its click arrives through the main looper. */
    fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds, letting the tools' loader threads finish. */
    @JvmStatic
    fun idleUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 400) {
            looper.idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    /** Mounts external storage with an empty media store, and gives its root. */
    @JvmStatic
    fun mountStorage(): File {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Environment.isExternalStorageManager() reads the first external dir; all-files access
        // itself is Robolectric's default app-op mode, allowed.
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app.contentResolver).setCursor(MediaStore.Files.getContentUri("external"), RoboCursor())
        return Environment.getExternalStorageDirectory()
    }

    /** Writes a file of [size] bytes. */
    @JvmStatic
    fun writeFile(file: File, size: Long): File {
        file.parentFile!!.mkdirs()
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        return file
    }

    /** A package whose APK is a real file of [apkSize] bytes, as the package manager reports it. */
    fun packageInfo(pkg: String, label: String, apkSize: Int = 2048, flags: Int = 0): PackageInfo {
        val apk = writeFile(File(app.cacheDir, "apks/$pkg.apk"), apkSize.toLong())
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

    /** Installs a user app with an APK of [apkSize] bytes; a launchable one has a launcher activity. */
    fun installApp(pkg: String, label: String, launchable: Boolean = true, apkSize: Int = 4096, flags: Int = 0): ApplicationInfo {
        val info = install(packageInfo(pkg, label, apkSize, flags)).applicationInfo!!
        if (launchable) {
            val pm = shadowOf(app.packageManager)
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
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

    /** Records [foregroundMs] of foreground use of [pkg], last used after the start of time. */
    fun used(pkg: String, foregroundMs: Long = 60_000) {
        val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStats().apply {
            mPackageName = pkg
            mTotalTimeInForeground = foregroundMs
            mLastTimeUsed = 1
            mBeginTimeStamp = 0
            mEndTimeStamp = Long.MAX_VALUE / 2
        })
    }

    /** Sets this app's mode of the app-op [op]: allowed, or else [refused]. */
    private fun setAppOp(op: String, granted: Boolean, refused: Int) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, Process.myUid(), app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else refused)
    }

    fun setUsageAccess(granted: Boolean) = setAppOp(AppOpsManager.OPSTR_GET_USAGE_STATS, granted, AppOpsManager.MODE_IGNORED)

    /** Grants or refuses the "modify system settings" access that Settings.System.canWrite reads. */
    fun setWriteSettings(granted: Boolean) = setAppOp(AppOpsManager.OPSTR_WRITE_SETTINGS, granted, AppOpsManager.MODE_ERRORED)

    /** Grants or refuses all-files access, which Environment.isExternalStorageManager reads. */
    @JvmStatic
    fun setAllFilesAccess(granted: Boolean) =
        setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, granted, AppOpsManager.MODE_ERRORED)

    /** Turns on accessibility with this app's force-stop service enabled. */
    fun enableAccessibilityService() {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            app.packageName + "/" + MyAccessibilityService::class.java.canonicalName)
    }

    /** Sends the broadcast that ends one app of a force-stop run, as MyAccessibilityService does. */
    fun finishStep(enabled: Boolean = true) {
        app.sendBroadcast(Intent("aa_finish").setPackage(app.packageName).putExtra("isEnable", enabled))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
