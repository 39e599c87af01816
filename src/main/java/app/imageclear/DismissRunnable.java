package app.imageclear;

class DismissRunnable implements Runnable {

    DismissRunnable(ScanTask scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        // Guarded because onScanFinished may already have dismissed the dialog.
        if (scanTask.imageClearFragment.progressDialog != null && scanTask.imageClearFragment.progressDialog.isShowing()) {
            scanTask.imageClearFragment.progressDialog.dismiss();
        }
    }

    final ScanTask scanTask;
}
