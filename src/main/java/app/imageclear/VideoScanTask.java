/*
 * Connects the FileScanner base to the video fragment; its overridden callbacks turn scan events
 * into UI work. On start it counts all indexed media files to size one percent step and tells
 * ProgressHandler to open the dialog. Each found file is posted to the UI thread as an
 * AddItemRunnable, and progress becomes a percent message. On finish it posts
 * VideoScanDismissRunnable. It also carries the running flag that AddItemRunnable reads and
 * ProgressCancelListener clears.
 */
package app.imageclear;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class VideoScanTask extends FileScanner {
    String message = "";
    List foundFiles = new ArrayList();
    int progressStep;
    Handler handler;
    final VideoClearFragment fragment;

    VideoScanTask(VideoClearFragment fragment, Context context, int searchedFileType) {
        super(context, searchedFileType);
        // Bound to the thread that builds the task; startScan runs from onStart, so messages are
        // handled on the UI thread.
        handler = new ProgressHandler(this);
        this.fragment = fragment;
    }

    @Override
    public void onScanFinished() {
        try {
            fragment.getActivity().runOnUiThread(new VideoScanDismissRunnable(this));
        } catch (Exception e) {
        }
    }

    @Override
    public void onScanStarted() {
        // one progress percent per hundredth of all indexed files
        final Uri uri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = fragment.getActivity().getContentResolver();
        Cursor cursor = cr.query(uri, new String[]{MediaStore.Files.FileColumns._ID}
                , null, null, null);
        // With 25,000 indexed files progressStep is 250; with fewer than 100 it is 0, and
        // onProgress then sends nothing.
        progressStep = cursor.getCount() / 100;
        cursor.close();
        handler.sendEmptyMessage(-1);
    }

    @Override
    public void onFileFound(File f) {
        // fragment.activity is set in onStart. While it is null, found files are dropped.
        if (fragment.activity != null) {
            fragment.activity.runOnUiThread(new AddItemRunnable(this, f));
        }
    }

    @Override
    public void onProgress(int progress) {
        try {
            if (handler != null && progressStep > 0) {
                fragment.progressBar.setSuffix(progress + "");
                // Progress 1,000 with a step of 250 gives 4 percent; larger results are capped so
                // the bar stops at 99.
                int p = progress / progressStep;
                p = p >= 100 ? 99 : p;
                handler.sendEmptyMessage(p);
            }
        } catch (Exception e) {
        }
    }
}
