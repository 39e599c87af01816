/*
 * Runs on the UI thread for each file the big-file scan reports, adding it as a row while the scan
 * is still running and resetting the delete label to zero checked out of the new total.
 */
package app.imageclear;

import com.androidassistant.free.R;

import java.io.File;

class FileFoundRunnable implements Runnable {

    @Override
    public void run() {
        if (scanTask.running) {
            if (scanTask.fragment.adapter != null && scanTask.fragment.deleteButton != null && file != null) {
                scanTask.fragment.adapter.add(scanTask.fragment.new FileItem(file));
                scanTask.fragment.deleteButton.setText(scanTask.fragment.getString(R.string.delete) + "(0/" + scanTask.fragment.adapter.getCount() + ")");
            }
        }
    }

    FileFoundRunnable(BigFilesScanTask scanTask, File file) {
        this.scanTask = scanTask;
        this.file = file;
    }

    final BigFilesScanTask scanTask;
    final File file;
}
