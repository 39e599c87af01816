/*
 * Handles cancelling of the scan progress dialog that ProgressHandler builds for message -1. It
 * closes the dialog and clears the scan's running flag, so later AddItemRunnable calls add
 * nothing. Then it finishes the hosting activity.
 */
package app.imageclear;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final ProgressHandler progressHandler;

    ProgressCancelListener(final ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            if (progressHandler.scanTask.fragment.progressDialog != null && progressHandler.scanTask.fragment.progressDialog.isShowing())
                progressHandler.scanTask.fragment.progressDialog.dismiss();
            progressHandler.scanTask.running = false;
            progressHandler.scanTask.fragment.getActivity().finish();
        } catch (Exception e) {
        }

    }
}
