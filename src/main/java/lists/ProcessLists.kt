package lists

import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings

/**
 * Package lists that decide which apps the Processes tab and the boost treat specially. They stay
 * null until load() fills them from the PackageManager.
 */
object ProcessLists {
    /** Packages that provide app widgets, with their labels. */
    var widgetLabels: HashMap<String, String>? = null

    /** Packages the system keeps alive: persistent apps, the current input method and wallpaper. */
    var keepAlivePackages: HashSet<String>? = null

    /** System packages. */
    var systemApps: HashSet<String>? = null

    /** Home-screen launchers; the boost leaves them alone. */
    var launcherPackages: HashSet<String>? = null

    fun load(context: Context) {
        val pm = context.packageManager
        val labels = HashMap<String, String>()
        for (provider in AppWidgetManager.getInstance(context)?.installedProviders ?: emptyList()) {
            val packageName = provider.provider.packageName
            labels[packageName] = try {
                pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
            } catch (e: Exception) {
                packageName
            }
        }
        val alive = HashSet<String>()
        val system = HashSet<String>()
        for (info in pm.getInstalledApplications(0)) {
            if (info.flags and ApplicationInfo.FLAG_PERSISTENT != 0) alive.add(info.packageName)
            if (info.flags and ApplicationInfo.FLAG_SYSTEM != 0) system.add(info.packageName)
        }
        Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)?.let {
            ComponentName.unflattenFromString(it)?.let { ime -> alive.add(ime.packageName) }
        }
        try {
            WallpaperManager.getInstance(context)?.wallpaperInfo?.let { alive.add(it.packageName) }
        } catch (e: Exception) {
        } catch (e: LinkageError) {
            // Robolectric's WallpaperManager shadow needs a newer platform than the app is tested on.
        }
        val launchers = HashSet<String>()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        for (resolveInfo in pm.queryIntentActivities(home, 0)) launchers.add(resolveInfo.activityInfo.packageName)
        widgetLabels = labels
        keepAlivePackages = alive
        systemApps = system
        launcherPackages = launchers
    }
}
