/*
 * Handles the battery-changed broadcast by reading the charge level and temperature extras, each
 * defaulting to 0 when absent.
 */
package com.brarilor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BatteryLevelReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
      if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
         int level = intent.getIntExtra("level", 0);

         // scale readings reported above 100 down into range
         while (level > 100) {
            // Each pass drops one decimal digit, so 1000 becomes 100 and 250 becomes 25.
            level /= 10;
         }
         // The extra is in tenths of a degree Celsius, so 315 becomes 31 by integer division.
         int temperature = intent.getIntExtra("temperature", 0) / 10;
         throw null;
      }

   }
}
