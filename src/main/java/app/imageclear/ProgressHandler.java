/*
 * Applies the scan's progress messages from VideoScanTask to the fragment's widgets. It runs on
 * the thread that created the handler. Message -1, sent once from onScanStarted, builds and shows
 * the progress dialog and stores its bar in the fragment; every later value sets that bar's
 * progress. The -1 message must be handled before any progress value, because the default branch
 * uses the bar that -1 creates.
 */
package app.imageclear;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.androidassistant.free.R;

class ProgressHandler extends Handler {
    final VideoScanTask scanTask;

    ProgressHandler(final VideoScanTask scanTask) {
        super();
        this.scanTask = scanTask;
    }

    // -1 opens the scan dialog, any other value is the progress in percent
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -1:
                View v = LayoutInflater.from(scanTask.fragment.getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
                scanTask.fragment.progressBar = (NumberProgressBar) v.findViewById(R.id.numberbar1);
                // No suffix yet; VideoScanTask.onProgress writes the raw progress count into it
                // later.
                scanTask.fragment.progressBar.setSuffix(null);
                scanTask.message = scanTask.fragment.getString(R.string.trash_scaning);
                scanTask.fragment.progressBar.setPrefix(scanTask.message);
                scanTask.fragment.progressDialog = new AlertDialog.Builder(scanTask.fragment.getActivity()).create();
                scanTask.fragment.progressDialog.setView(v);
                scanTask.fragment.progressDialog.setCanceledOnTouchOutside(false);
                // Cancelling this dialog (only Back, since outside touches are ignored) ends the
                // scan and the activity through ProgressCancelListener.
                scanTask.fragment.progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                // A transparent window background, so only the inflated bar layout shows.
                scanTask.fragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                scanTask.fragment.progressDialog.show();
                break;

            default:
                scanTask.fragment.progressBar.setProgress(msg.what);
                break;
        }
    }
}
