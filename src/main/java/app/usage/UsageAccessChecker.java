/*
 * Checks whether this app holds the usage-stats app op and swaps a layout between its normal
 * content and a permission prompt to match. The visibility of the container with id access is the
 * only state kept: hidden means normal content, visible means the prompt. When access is missing
 * and the prompt is hidden, the prompt is inflated there and the main views are hidden. When
 * access is granted and the prompt is visible, this is undone. The method is meant to be called
 * again, such as after returning from settings, so the layout tracks the current grant.
 */
package app.usage;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidassistant.free.R;
import com.tools.tools.ThemeUtils;

public abstract class UsageAccessChecker {

 public static boolean refreshUsageAccessView(final Activity activity, final LinearLayout layout) {
  final AppOpsManager appOpsManager = (AppOpsManager) activity
    .getSystemService(Context.APP_OPS_SERVICE);
  // Any mode other than MODE_ALLOWED, including ignored, errored or default, counts as no access.
  final int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
    activity.getPackageName());
  final LinearLayout accessLayout = layout.findViewById(R.id.access);
  // This visibility is read on the calling thread, while the changes below are posted to the UI
  // thread.
  if (accessLayout.getVisibility() != View.VISIBLE) {
   if (mode != AppOpsManager.MODE_ALLOWED) {
    activity.runOnUiThread(new Runnable() {
     @Override
     public void run() {
      // Clearing first keeps the container holding a single prompt.
      accessLayout.removeAllViews();

      accessLayout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background));
      final View msgLayout = LayoutInflater.from(activity).inflate(R.layout.zzz_accessibility_settings_view, null);
      final TextView textView = msgLayout.findViewById(R.id.textView);
      textView.setText(activity.getString(R.string.permisson_dialogmessage,activity.getString(R.string.usagestate_p),activity.getString(R.string.app_name)));
      msgLayout.findViewById(R.id.linearLayout).setBackgroundColor(ThemeUtils.getAttrColor(activity,R.attr.color_item_background));
      accessLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      accessLayout.addView(msgLayout);
      accessLayout.setVisibility(View.VISIBLE);

      final View linearLayoutMain = layout.findViewById(R.id.linearLayout);
      final View linearLayoutButton = layout.findViewById(R.id.buttonBar);
      // Both views stay hidden until the branch below finds access granted.
      linearLayoutMain.setVisibility(View.GONE);
      linearLayoutButton.setVisibility(View.GONE);

      final Button buttonAccessIt = msgLayout.findViewById(R.id.button1);
      buttonAccessIt.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(final View v) {
        // No result comes back from settings, so a later call must detect the grant.
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
       }
      });
     }
    });
   }
  } else {
   // A visible prompt with access still denied is left unchanged.
   if (mode == AppOpsManager.MODE_ALLOWED) {
    activity.runOnUiThread(new Runnable() {
     @Override
     public void run() {
      final View linearLayoutMain = layout.findViewById(R.id.linearLayout);
      final View linearLayoutButton = layout.findViewById(R.id.buttonBar);
      final View msgLayout = accessLayout.findViewById(R.id.linearLayout_usage);
      linearLayoutMain.setVisibility(View.VISIBLE);
      linearLayoutButton.setVisibility(View.VISIBLE);
      accessLayout.removeView(msgLayout);
      accessLayout.setVisibility(View.GONE);
     }
    });
   }
  }
  // This reflects the mode read above, whether or not the posted UI work has run yet.
  return mode == AppOpsManager.MODE_ALLOWED;
 }

}
