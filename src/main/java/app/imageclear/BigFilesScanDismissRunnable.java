package app.imageclear;

class BigFilesScanDismissRunnable implements Runnable {

    BigFilesScanDismissRunnable(BigFilesScanTask scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        // Guarded because onScanFinished may already have dismissed the dialog.
        if (scanTask.imageClearFragment.progressDialog != null && scanTask.imageClearFragment.progressDialog.isShowing()) {
            scanTask.imageClearFragment.progressDialog.dismiss();
        }
    }

    final BigFilesScanTask scanTask;
}
