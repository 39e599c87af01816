/*
 * Sorts connectivity broadcasts by action: Wi-Fi state changes, Bluetooth adapter state changes
 * under both the current and the older action name, and airplane mode. It reads the matching state
 * extra, with -1 when absent. Unknown actions and intents without an action are ignored.
 */
package com.brarilor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WirelessStateReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action != null) {
         switch (action) {
         case "android.net.wifi.WIFI_STATE_CHANGED": {
            int wifiState = intent.getIntExtra("wifi_state", -1);
            throw null;
         }
         case "android.bluetooth.adapter.action.STATE_CHANGED": {
            // The modulo keeps the last decimal digit, so STATE_ON (12) becomes 2, STATE_OFF (10)
            // becomes 0, and a missing extra stays -1.
            int bluetoothState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) % 10;
            throw null;
         }
         case "android.intent.action.AIRPLANE_MODE":
            throw null;
         case "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED": {
            int bluetoothState = intent.getIntExtra("android.bluetooth.intent.BLUETOOTH_STATE", -1);
            throw null;
         }
         default:
            break;
         }
      }

   }
}
