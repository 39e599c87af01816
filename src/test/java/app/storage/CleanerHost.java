package app.storage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.brarilor.ToolsFramageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/** Test support: mounted storage with a media store, files in it, and the tool host. */
public class CleanerHost {
    public static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Environment.isExternalStorageManager() reads the first external dir; all-files access
        // itself is Robolectric's default app-op mode, allowed.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(MediaStore.Files.getContentUri("external"), new RoboCursor());
        return Environment.getExternalStorageDirectory();
    }

    public static File write(File root, String path, long size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        return f;
    }

    /** Runs the main looper until done holds (the tools work on their own threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tool as the app does: ToolsFramageManager with its fragmentId, plus the extras given. */
    public static ActivityController<ToolsFramageManager> open(int fragmentId, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class);
        if (extras != null) intent.putExtras(extras);
        ActivityController<ToolsFramageManager> controller = Robolectric.buildActivity(
                ToolsFramageManager.class, intent.putExtra("fragmentId", fragmentId)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(ToolsFramageManager activity) {
        return (T) activity.getFragment();
    }
}
