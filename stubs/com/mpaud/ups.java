// Stand-in for the outside hook com.mpaud.ups (not available here): does nothing.
package com.mpaud;

import android.app.Activity;

public class ups {
    public static void mpaprocess(Activity activity) {
    }
}
