/*
 * Turns ScanTask messages into UI work on the looper of the thread that created the ScanTask. The
 * dialog it builds becomes the fragment's shared dialog and progressBar: ScanFinisher later
 * dismisses it, onProgress writes to it, and its cancel goes to ScanCancelListener.
 */
package app.trash;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.androidassistant.free.R;

class ScanHandler extends Handler {

    final ScanTask task;

    ScanHandler(ScanTask t) {
        task = t;
    }

    // -1 opens the progress dialog, any other value is the progress to show.
    @Override
    public void handleMessage(android.os.Message msg) {
        if (msg.what != -1) {
            task.fragment.progressBar.setProgress(msg.what);
        } else {
            View v = LayoutInflater.from(task.fragment.getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
            // Replaces the fragment's progressBar, so onProgress writes to this bar from now on.
            task.fragment.progressBar = v.findViewById(R.id.numberbar1);
            task.fragment.progressBar.setSuffix(null);
            task.prefix = task.fragment.getString(R.string.trash_scaning);
            task.fragment.progressBar.setPrefix(task.prefix);
            // Overwrites fragment.dialog; ScanFinisher dismisses whatever that field holds when
            // the scan ends.
            task.fragment.dialog = new AlertDialog.Builder(task.fragment.getActivity()).create();
            task.fragment.dialog.setView(v);
            task.fragment.dialog.setCanceledOnTouchOutside(false);
            task.fragment.dialog.setOnCancelListener(new ScanCancelListener(this));
            task.fragment.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            task.fragment.dialog.show();

        }
    }


}
