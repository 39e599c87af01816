/*
 * Connects FileScanner to BigFilesClearFragment. The scan thread calls these callbacks, and each
 * one moves its UI work to the main thread: through ScanHandler for the progress dialog, or
 * through runOnUiThread for new rows and the finish.
 */
package app.imageclear;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class BigFilesScanTask extends FileScanner {

    /**
     * Created with the task, so it binds to the looper of the thread that constructs it; from
     * startScan in onStart that is the main thread.
     */
    Handler handler = new ScanHandler(this);
    int progressDivisor;
    String prefixText = "";

    BigFilesScanTask(final BigFilesClearFragment fragment, Context context, final int fileType) {
        super(context, fileType);
        this.fragment = fragment;
    }

    List results = new ArrayList();
    final BigFilesClearFragment fragment;

    /**
     * Dismisses the dialog, then posts BigFilesScanDismissRunnable to the UI thread; any exception
     * on the way is ignored.
     */
    @Override
    public void onScanFinished() {
        try {
            if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            fragment.getActivity().runOnUiThread(new BigFilesScanDismissRunnable(this));
        } catch (Exception e) {

        }
    }

    @Override
    public void onScanStarted() {
        // the media store file count, split into 100 steps, sizes the progress bar
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        android.content.ContentResolver cr = fragment.getActivity().getContentResolver();
        Cursor cursor = cr.query(mediaUri, new String[]{MediaStore.Files.FileColumns._ID},
                null, null, null);
        int count = cursor.getCount();
        cursor.close();
        // Splits the media store row count into 100 steps; for example, 25,000 rows give a divisor
        // of 250. Fewer than 100 rows give 0, and onProgress then sends nothing.
        progressDivisor = count / 100;
        handler.sendEmptyMessage(-1);
    }

    @Override
    public void onFileFound(final File file) {
        if (fragment.activity != null) {
            fragment.activity.runOnUiThread(new FileFoundRunnable(this, file));
        }
    }

    @Override
    public void onProgress(int progress) {
        try {
            if (handler != null && progressDivisor > 0) {
                fragment.progressBar.setSuffix(progress + "");
                // Example: with a divisor of 250, 5,000 scanned files give 20; the value is capped
                // at 99.
                progress /= progressDivisor;
                if (progress >= 100)
                    progress = 99;
                handler.sendEmptyMessage(progress);
            }
        } catch (Exception e) {

        }
    }

}
