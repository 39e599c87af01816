/*
 * Cancel listener for the big-file scan dialog: it closes the dialog, clears the scan's running
 * flag so FileScanner stops walking and drops its cache, and finishes the activity; exceptions are
 * ignored.
 */
package app.imageclear;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnCancelListener {

    DismissListener(ScanHandler scanHandler) {
        this.scanHandler = scanHandler;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            if (scanHandler.scanTask.fragment.progressDialog != null &&
                    scanHandler.scanTask.fragment.progressDialog.isShowing()) {
                scanHandler.scanTask.fragment.progressDialog.dismiss();
            }
            scanHandler.scanTask.running = false;
            scanHandler.scanTask.fragment.getActivity().finish();
        } catch (Exception e) {
        }
    }

    final ScanHandler scanHandler;

}
