/*
 * Scanner callbacks for TrashFragment's Scan button. On start it sizes the progress scale from the
 * MediaStore file count and asks ScanHandler for the dialog. On progress it updates the suffix and
 * sends a capped percent. On completion it posts ScanFinisher to the UI thread. Failures in the
 * progress and completion callbacks are swallowed.
 */
package app.trash;

import app.storage.StorageScanner;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

class ScanTask extends StorageScanner {

    final TrashFragment fragment;
    String prefix = "";
    /**
     * Built along with the object, so it binds to the looper of the thread constructing the
     * ScanTask, which is the UI thread when startScan runs from the Scan button.
     */
    Handler handler = new ScanHandler(this);
    int progressDivisor;

    ScanTask(TrashFragment f, Context c) {
        super(c);
        fragment = f;
    }


    @Override
    public void onScanStart() {
        Uri external = MediaStore.Files.getContentUri("external");
        // progressDivisor is a hundredth of the MediaStore file count. Example: 25,000 files give 250,
        // so 1,000 scanned shows 4. Under 100 files gives 0, and onProgress then skips updates.
        Cursor cursor = fragment.getActivity().getContentResolver().query(external, new String[]{MediaStore.Files.FileColumns._ID}, null, null, null);
        progressDivisor = cursor.getCount() / 100;
        cursor.close();
        handler.sendEmptyMessage(-1);
    }


    @Override
    public void onProgress(int progress) {
        try {
            if (handler != null) {
                if (progressDivisor > 0) {
                    fragment.progressBar.setSuffix(progress + "");
                    int percent = progress / progressDivisor;
                    // Capped at 99: a divisor of 250 with 30,000 files scanned gives 120, which is
                    // shown as 99.
                    if (percent >= 100) {
                        percent = 99;
                    }
                    handler.sendEmptyMessage(percent);

                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onScanComplete() {
        try {
            fragment.getActivity().runOnUiThread(new ScanFinisher(this));
        } catch (Exception e) {
        }
    }

}
