/*
 * Thin wrappers over this context's PackageManager, plus a check of whether the app calling in
 * through Binder is an instant app.
 */
package app.instant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import androidx.core.os.BuildCompat;

public class PackageQueries {

    public PackageQueries(Context context) {
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * When the calling uid is this process's own, as it also is outside a Binder call, the answer
     * is this app's own status. From O the caller's package name is looked up and checked, giving
     * false if the uid has no name. Older platforms always give false.
     */
    public boolean isCallerInstantApp() {
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppHelper.isInstantApp(context);
        } else if (BuildCompat.isAtLeastO()) {
            String callingPackageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            return callingPackageName != null && context.getPackageManager().isInstantApp(callingPackageName);
        } else {
            return false;
        }
    }

    protected final Context context;
}
