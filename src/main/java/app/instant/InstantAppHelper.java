/*
 * Tells whether the app runs as an instant app and caches the answer with the application context
 * it was computed for. Repeat calls with the same application context return the cached value,
 * while a different one forces a new check. synchronized keeps the two cache fields consistent
 * across threads.
 */
package app.instant;

import android.content.Context;

import androidx.core.os.BuildCompat;

public abstract class InstantAppHelper {
    public static synchronized boolean isInstantApp(Context context) {

        Context applicationContext = context.getApplicationContext();

        if (cachedContext != null && cachedResult != null && cachedContext == applicationContext) {
            return cachedResult;
        } else {
            cachedResult = null;
        }
        if (BuildCompat.isAtLeastO()) {
            // From O the package manager answers directly.
            cachedResult = applicationContext.getPackageManager().isInstantApp();
        } else {
            // Older platforms: the instant apps runtime class is only present inside an instant app.
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = true;

            } catch (ClassNotFoundException e) {
                cachedResult = false;

            }
        }
        cachedContext = applicationContext;

        return cachedResult;
    }

    private static Boolean cachedResult = null;
    private static Context cachedContext = null;
}
