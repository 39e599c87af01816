/*
 * Subclasses get onScanStarted first, then onFileFound and onProgress as files are handled, and
 * onScanFinished only if the scan was not cancelled; all of them run on this thread. Cancelling is
 * done by clearing running, which ends the walk and discards the static cache, so the next scan
 * walks the storage again.
 */
package app.imageclear;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background thread that walks external storage and sorts readable files over 20 KB
 * into images, videos and other files over 10 MB. The sorted paths are cached
 * statically, so later scans only report the cached files of the requested type.
 */
public abstract class FileScanner extends Thread {
    public abstract void onScanStarted();

    public abstract void onFileFound(File file);

    public abstract void onProgress(int progress);

    public abstract void onScanFinished();

    /**
     * pendingDirs stays null when external storage is not mounted.
     */
    public FileScanner(Context context, int fileType) {
        this.context = context;
        this.fileType = fileType;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pendingDirs = getStorageRoots(context);
        }
    }

    /**
     * Returns a mutable list holding only the primary external storage directory; run appends to
     * it and uses it as its queue.
     */
    public static List getStorageRoots(Context context) {
        List storages = new ArrayList();


        File externalDirectory = Environment.getExternalStorageDirectory();
        storages.add(externalDirectory);

        return storages;
    }


    public void run() {
        onScanStarted();
        scannedCount = 0;
        running = true;
        // The walk runs only while there is no cache; otherwise the cached paths are replayed.
        if (categorizedFiles == null && pendingDirs != null && pendingDirs.size() > 0) {
            categorizedFiles = new List[3];
            for (int i = 0; i < categorizedFiles.length; i++) {
                categorizedFiles[i] = new ArrayList();
            }
            for (File file : ((File) pendingDirs.get(0)).listFiles()) {
                // Top-level names with two or more dots are left out: "DCIM" and "a.b" are queued,
                // "a.b.c" is not. Plain files queued here list as null and are passed over.
                if (file.getName().split("\\.").length < 3) {
                    pendingDirs.add(file);
                }
            }
            pendingDirs.remove(0);
            // Breadth-first: subdirectories go to the end of the queue and are taken from the
            // front.
            do {
                File file = (File) pendingDirs.get(0);
                pendingDirs.remove(0);
                File[] files = file.listFiles();
                if (files != null && files.length != 0)
                    for (File inFile : files) {
                        if (inFile.isDirectory()) {
                            pendingDirs.add(inFile);
                        } else {
                            // Dot-named files are skipped, but dot-named directories are still
                            // queued, because the directory check comes first.
                            if (inFile.canRead() && !inFile.getName().startsWith(".")) {
                                // Over 20 KB (20,480 bytes). The suffixes below match
                                // case-sensitively, so "IMG.JPG" is not treated as an image.
                                if (inFile.length() > 10 * 2 * 1024) {
                                    String path = inFile.getAbsolutePath();
                                    if (path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".gif") || path.endsWith(".jpg") ||
                                            path.endsWith(".webp") || path.endsWith(".bmp")) {
                                        categorizedFiles[0].add(path);
                                        if (fileType == 0)
                                            onFileFound(inFile);
                                    } else if (path.endsWith(".3gp") || path.endsWith(".mp4") || path.endsWith(".webm") ||
                                            path.endsWith(".mkv") || path.endsWith(".ts") || path.endsWith(".mov")) {
                                        categorizedFiles[1].add(path);
                                        if (fileType == 1)
                                            onFileFound(inFile);
                                    } else if (inFile.length() > 10 * 1024 * 1024) {
                                        categorizedFiles[2].add(path);
                                        if (fileType == 2)
                                            onFileFound(inFile);
                                    }
                                }
                            }
                        }
                        // Every entry of a listed directory, directories and skipped files
                        // included, advances the count.
                        scannedCount++;
                        onProgress(scannedCount);
                    }
            } while (pendingDirs.size() > 0 && running);
        } else {
            // Replays the requested category; files deleted since the walk are skipped but still
            // counted.
            for (int i = 0; i < categorizedFiles[fileType].size(); i++) {
                File file = new File((String) categorizedFiles[fileType].get(i));
                if (file.exists()) onFileFound(file);
                scannedCount++;
                onProgress(scannedCount);
            }
        }
        if (running)
            this.onScanFinished();
        else {
            // A cancelled walk may be partial, so its lists are thrown away.
            categorizedFiles = null;
        }
    }

    public boolean running;
    List pendingDirs;
    // 0: images, 1: videos, 2: other files over 10 MB
    static List[] categorizedFiles;
    int scannedCount=0, fileType;
    Context context;
}
