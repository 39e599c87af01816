package assistant.cleanassistant

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.brarilor.ToolsFramageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Apps, grants and the tool host that the cleaner, boost, power-saver and settings tests share. */
object SystemTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** Installs a user app with an APK of [apkSize] bytes; a launchable one has a launcher activity. */
    fun installApp(pkg: String, label: String, launchable: Boolean = true, apkSize: Int = 4096, flags: Int = 0): ApplicationInfo {
        val apk = File(app.cacheDir, "$pkg.apk").apply { writeBytes(ByteArray(apkSize)) }
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            this.flags = flags
            sourceDir = apk.path
            publicSourceDir = apk.path
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        if (launchable) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        return info
    }

    /** Opens the tool with string id [fragmentId] in ToolsFramageManager, as the app does. */
    fun openTool(fragmentId: Int): ToolsFramageManager =
        Robolectric.buildActivity(ToolsFramageManager::class.java,
            Intent(app, ToolsFramageManager::class.java).putExtra("fragmentId", fragmentId)).setup().get()

    fun setUsageAccess(granted: Boolean) {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    /** Grants or refuses the "modify system settings" access that Settings.System.canWrite reads. */
    fun setWriteSettings(granted: Boolean) {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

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
