/*
 * Closes the fragment's progress dialog on the UI thread after BigFilesScanTask.onScanFinished
 * posts it, reaching the dialog through the task it holds.
 */
package app.imageclear;

class BigFilesScanDismissRunnable implements Runnable {

    BigFilesScanDismissRunnable(BigFilesScanTask scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        // Guarded because onScanFinished may already have dismissed the dialog.
        if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing()) {
            scanTask.fragment.progressDialog.dismiss();
        }
    }

    final BigFilesScanTask scanTask;
}
