/*
 * Runs on the UI thread when the scan finishes and closes the scan progress dialog; it does
 * nothing when that dialog was never built or is already closed.
 */
package app.imageclear;

class VideoScanDismissRunnable implements Runnable {
    final VideoScanTask scanTask;

    VideoScanDismissRunnable(VideoScanTask scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing())
            scanTask.fragment.progressDialog.dismiss();
    }
}
