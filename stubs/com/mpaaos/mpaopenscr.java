// Stand-in for the outside hook com.mpaaos.mpaopenscr (not available here): does nothing.
package com.mpaaos;

import android.app.Activity;

public class mpaopenscr {
    public static void process(Activity activity) {
    }
}
