package compat;

import android.os.Build;

public final class SdkLevels {
    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
