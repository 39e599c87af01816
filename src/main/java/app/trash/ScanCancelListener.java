/*
 * Handles the cancel of ScanHandler's progress dialog: it dismisses the dialog, clears the scan
 * task's running flag and finishes the activity.
 */
package app.trash;

import android.content.DialogInterface;

class ScanCancelListener implements DialogInterface.OnCancelListener {

    final ScanHandler handler;

    ScanCancelListener(ScanHandler sh) {
        handler = sh;
    }

    @Override
    public void onCancel(DialogInterface dia) {

        try {
            if (handler.task.fragment.dialog != null && handler.task.fragment.dialog.isShowing()) {
                handler.task.fragment.dialog.dismiss();
            }
            handler.task.running = false;
            // With no activity, getActivity() is null and the catch swallows the failure.
            handler.task.fragment.getActivity().finish();
        } catch (Exception e) {
        }

    }

}
