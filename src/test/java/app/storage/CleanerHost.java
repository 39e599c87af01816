package app.storage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidassistant.free.R;
import com.tools.tools.ThemeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import app.imageclear.ImageClearFragment;
import app.imageclear.ImageClearFragment2;
import app.imageclear.ImageClearFragment3;
import app.trash.TrashFragment;
import storage.analysis.StorageAnalysisFragment;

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

    /** Opens a tool the way ToolsFramageManager does: fragmentId picks it, the extras are its arguments. */
    public static ActivityController<FragmentActivity> open(int fragmentId, Intent extras) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        ThemeUtils.applyTheme(activity);
        activity.setContentView(R.layout.pop_tools);
        Fragment fragment;
        if (fragmentId == R.string.tools_imageclear) fragment = new ImageClearFragment2();
        else if (fragmentId == R.string.tools_videoclear) fragment = new ImageClearFragment3();
        else if (fragmentId == R.string.tools_bigfileclear) fragment = new ImageClearFragment();
        else if (fragmentId == R.string.tools_clean) fragment = new TrashFragment();
        else fragment = new StorageAnalysisFragment();
        if (extras != null) fragment.setArguments(extras.getExtras());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.relativeLayout, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Back as ToolsFramageManager handles it: the tool's own step back first. */
    public static void back(FragmentActivity activity) {
        Fragment f = fragment(activity);
        boolean handled = f instanceof ImageClearFragment2 ? ((ImageClearFragment2) f).dismissPreview()
                : f instanceof ImageClearFragment3 ? ((ImageClearFragment3) f).dismissVideoPlayer()
                : f instanceof ImageClearFragment ? ((ImageClearFragment) f).hidePreviewIfShown()
                : f instanceof StorageAnalysisFragment && ((StorageAnalysisFragment) f).navigateUp();
        if (!handled) activity.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity) {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.relativeLayout);
    }
}
