package app.storage;

import android.app.Activity;
import android.os.Environment;

import app.trash.TrashFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The junk cleaner's first scan: walks the storage with StorageScanner off the UI thread, fills
 * the fragment's six scanned groups and the download group, then closes the fragment's dialog.
 */
public class FileScanner {
    // Cleared by the dialog's cancel; the walk stops at its next entry.
    public boolean running;

    public FileScanner() {
    }

    public void scan(final TrashFragment fragment) {
        running = true;
        final Activity activity = fragment.getActivity();
        new StorageScanner(activity) {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onProgress(int progress) {
                running = FileScanner.this.running;
            }

            @Override
            public void onScanComplete() {
                for (int i = 0; i < results.length; i++) {
                    fragment.updateGroup(i, results[i]);
                }
                fragment.updateGroup(results.length, takeResults());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.dialog != null && fragment.dialog.isShowing()) {
                            fragment.dialog.dismiss();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The files in the Download folder of the storage the scan walks.
     */
    public static List<File> takeResults() {
        List<File> files = new ArrayList<>();
        File[] children = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isFile()) {
                    files.add(f);
                }
            }
        }
        return files;
    }
}
