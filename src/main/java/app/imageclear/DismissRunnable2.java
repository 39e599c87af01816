package app.imageclear;

class DismissRunnable2 implements Runnable {
    final ScanTask2 scanTask;

    DismissRunnable2(ScanTask2 scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        // Does nothing if the dialog was never created or is already closed, for example after a
        // cancel.
        if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing())
            scanTask.fragment.progressDialog.dismiss();
    }
}
