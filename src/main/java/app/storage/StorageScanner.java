/*
 * Runs on its own thread to walk external storage breadth-first when it is mounted, sorting
 * writable files into six result lists and collecting empty writable folders. Progress is reported
 * after each child entry. onScanComplete runs only if running was not cleared.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageScanner extends Thread {
    public boolean running;
    // Found files by category: logs, empty folders, empty files, apks, thumbnails, large audio
    public List[] results = new List[6];
    Context context;
    int count = 0;
    List pending;

    public StorageScanner(Context ctx) {
        super();
        context = ctx;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // If storage is not mounted, pending stays null, so run only resets the lists before
            // completing.
            pending = getStorageRoots(ctx);
        }
    }

    public static List getStorageRoots(Context ctx) {
        List roots = new ArrayList();
        roots.add(Environment.getExternalStorageDirectory());
        return roots;
    }

    public abstract void onScanComplete();

    public abstract void onScanStart();

    public abstract void onProgress(int progress);

    public void run() {
        File[] children;
        onScanStart();
        count = 0;
        running = true;

        int i = 0;
        // The result lists are recreated on every run, so earlier results are dropped.
        while (i < results.length) {
            this.results[i] = new ArrayList();
            i++;
        }
        if (pending != null && pending.size() > 0)
            do {
                File dir = (File)pending.get(0);
                pending.remove(0);
                children = dir.listFiles();
                if (children != null) {
                    if (children.length == 0) {
                        // Empty folders under the camera and app-data paths are left out.
                        if (dir.canWrite() && !dir.getAbsolutePath().startsWith("/storage/emulated/0/DCIM/Camera/") && !dir.getAbsolutePath().startsWith("/storage/emulated/0/Android/data/"))
                            this.results[1].add(dir);
                    } else {
                        for (File f : children) {
                            if (f.isDirectory())
                                pending.add(f);
                            else if (f.canWrite()) {
                                String path = f.getAbsolutePath();
                                // The tests run in order and the first match wins: an empty .log
                                // file goes to logs, and an empty .apk goes to empty files.
                                if (path.endsWith(".log"))
                                    results[0].add(f);
                                else if (f.length() == 0)
                                    results[2].add(f);
                                else if (path.endsWith(".apk"))
                                    results[3].add(f);
                                else if (path.contains(".thumbnails"))
                                    results[4].add(f);
                                else if (102400 < f.length() && (path.endsWith(".mp3") || path.endsWith(".wav")))
                                    results[5].add(f);
                            }
                            // Counts every child, including directories and unwritable files.
                            onProgress(++count);
                        }
                    }
                }
            } while (pending.size() > 0 && running);
        if (running)
            onScanComplete();
    }
}
