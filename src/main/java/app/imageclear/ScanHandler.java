/*
 * Main-thread handler for the big-file scan's progress dialog. Message -1 builds and shows the
 * dialog and its bar on BigFilesScanTask's fragment; any other value is a progress step of 0 to 99
 * from onProgress.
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

/**
 * garbage scan progress handler.
 */
class ScanHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == -1) {
            View progressBarLayout = LayoutInflater.from(scanTask.fragment.getActivity()).inflate(
                    R.layout.zzz_trash_progressbar, null);
            scanTask.fragment.progressBar = (NumberProgressBar) progressBarLayout
                    .findViewById(R.id.numberbar1);
            // The suffix starts empty; onProgress later writes the scanned-file count into it.
            scanTask.fragment.progressBar.setSuffix(null);
            scanTask.prefixText = scanTask.fragment.getString(R.string.trash_scaning);
            scanTask.fragment.progressBar.setPrefix(scanTask.prefixText);
            scanTask.fragment.progressDialog = new AlertDialog.Builder(scanTask.fragment.getActivity()).create();
            scanTask.fragment.progressDialog.setView(progressBarLayout);
            // Outside touches cannot close it; a cancel goes to DismissListener, which stops the
            // scan.
            scanTask.fragment.progressDialog.setCanceledOnTouchOutside(false);
            scanTask.fragment.progressDialog
                    .setOnCancelListener(new DismissListener(this));
            scanTask.fragment.progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0));
            scanTask.fragment.progressDialog.show();

        } else {
            // The bar is the one created by the -1 message, which is sent before any progress.
            scanTask.fragment.progressBar.setProgress(msg.what);
        }
    }

    ScanHandler(BigFilesScanTask scanTask) {
        super();
        this.scanTask = scanTask;
    }

    final BigFilesScanTask scanTask;
}
