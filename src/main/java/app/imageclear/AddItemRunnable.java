/*
 * Runs on the UI thread for each file the scan reports. It appends the file to the grid and
 * refreshes the total shown on the delete button. Nothing is added once the scan is no longer
 * running or while the adapter or button does not exist yet.
 */
package app.imageclear;

import com.androidassistant.free.R;

import java.io.File;

class AddItemRunnable implements Runnable {
    final VideoScanTask scanTask;
    final File file;

    AddItemRunnable(final VideoScanTask scanTask, final File file) {
        this.scanTask = scanTask;
        this.file = file;
    }

    @Override
    public void run() {
        if (scanTask.running && scanTask.fragment.adapter != null && scanTask.fragment.deleteButton != null) {
            scanTask.fragment.adapter.add(scanTask.fragment.new VideoItem(file));
            scanTask.fragment.deleteButton.setText(scanTask.fragment.getString(R.string.delete) + "(" + 0 + "/" + scanTask.fragment.adapter.getCount() + ")");
        }

    }
}
