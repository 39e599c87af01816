/*
 * Logs ad errors, with their throwable, at error level under the tag Ads.
 */
package logging;

import android.util.Log;

public final class AdLog {
    public static void e(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
