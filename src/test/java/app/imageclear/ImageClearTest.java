/*
 * Robolectric tests for the image, video and big-file cleaners, run on a mounted fake storage
 * root. setUp writes six files: three 30000-byte images, a 1000-byte jpg, a 30000-byte mp4 and an
 * 11 MiB bin. Each tool is opened through ToolsFramageManager, and each test waits on its adapter
 * count because the scan runs in the background. Rows are built from the adapter and checked
 * through their CheckBox. confirmDelete presses Delete and then accepts the confirmation dialog,
 * after which the adapter count and the file system are checked.
 */
package app.imageclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.battery.ToolTestSupport.idleUntil;
import static app.battery.ToolTestSupport.launch;
import static app.battery.ToolTestSupport.mountStorage;
import static app.battery.ToolTestSupport.openTool;
import static app.battery.ToolTestSupport.setAllFilesAccess;
import static app.battery.ToolTestSupport.writeFile;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.androidassistant.free.R;
import com.brarilor.ToolsFramageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

/** The image, video and big-file cleaners, opened as the tool host does, on files in storage. */
@RunWith(RobolectricTestRunner.class)
public class ImageClearTest {
    /**
     * The storage root returned by mountStorage in setUp, which the tests use to locate their
     * files.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        root = mountStorage();
        // This static field is shared by every test in the same process, so it is reset so that
        // each test scans its own files.
        FileScanner.categorizedFiles = null;
        writeFile(new File(root, "Pictures/a.png"), 30000);
        writeFile(new File(root, "Pictures/b.jpg"), 30000);
        writeFile(new File(root, "Pictures/c.webp"), 30000);
        // The image cleaner is expected to list three entries, so this smaller jpg is the image
        // left out.
        writeFile(new File(root, "Pictures/small.jpg"), 1000);
        writeFile(new File(root, "Movies/clip.mp4"), 30000);
        // 11 × 1024 × 1024 = 11534336 bytes, which the big-file cleaner shows as "Size: 11.00MB".
        writeFile(new File(root, "Download/big.bin"), 11 * 1024 * 1024);
    }

    /**
     * Assumes that clicking the delete button shows a confirmation dialog as the latest
     * AlertDialog, and presses its positive button.
     */
    static void confirmDelete(Button deleteButton) {
        deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void imageCleanerAsksForAccessThenListsPreviewsAndDeletes() throws Exception {
        // With all-files access denied, launching the tool must first send the user to the access
        // settings.
        setAllFilesAccess(false);
        ActivityController<ToolsFramageManager> controller = launch(R.string.tools_imageclear);
        ToolsFramageManager activity = controller.get();
        // The request is started for a result; this intent is the one handed back to receiveResult
        // below.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());

        // Access granted in Settings; the tool comes back and scans.
        controller.pause().stop();
        setAllFilesAccess(true);
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_OK, null);
        controller.restart().resume();
        ImageClearFragment fragment = (ImageClearFragment) activity.getFragment();
        idleUntil(() -> fragment.adapter.getCount() == 3);
        assertEquals(3, fragment.adapter.getCount());

        View row = fragment.adapter.getView(0, null, fragment.gridView);
        String path = ((TextView) row.findViewById(R.id.textView)).getText().toString();
        ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
        // The label shows checked entries over listed entries: 1 of the 3 images.
        assertEquals("Delete(1/3)", fragment.deleteButton.getText().toString());

        // Tapping the thumbnail previews it; Back closes the preview before leaving.
        row.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, fragment.previewImage.getVisibility());
        // Advancing the main looper by 500 ms lets delayed UI work, such as show and hide
        // animations, finish before the visibility checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // With the preview open, Back hides the preview, and the activity must not start
        // finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, fragment.previewImage.getVisibility());
        assertFalse(activity.isFinishing());

        confirmDelete(fragment.deleteButton);
        // Deleting the one checked image leaves 2 of the 3 listed.
        idleUntil(() -> fragment.adapter.getCount() == 2);
        assertEquals(2, fragment.adapter.getCount());
        assertFalse(new File(path).exists());
    }

    @Test
    public void videoCleanerListsPlaysAndDeletes() throws Exception {
        ToolsFramageManager activity = openTool(R.string.tools_videoclear);
        VideoClearFragment fragment = (VideoClearFragment) activity.getFragment();
        idleUntil(() -> fragment.adapter.getCount() == 1);
        View row = fragment.adapter.getView(0, null, fragment.gridView);
        // The row's text is the file's absolute path.
        assertEquals(new File(root, "Movies/clip.mp4").getAbsolutePath(),
                ((TextView) row.findViewById(R.id.textView)).getText().toString());

        row.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, fragment.playerLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, fragment.playerLayout.getVisibility());

        ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
        confirmDelete(fragment.deleteButton);
        idleUntil(() -> fragment.adapter.getCount() == 0);
        assertFalse(new File(root, "Movies/clip.mp4").exists());
    }

    @Test
    public void bigFilesCleanerListsOnlyOtherFilesOver10MbAndOpensOnLongPress() throws Exception {
        ToolsFramageManager activity = openTool(R.string.tools_bigfileclear);
        BigFilesClearFragment fragment = (BigFilesClearFragment) activity.getFragment();
        idleUntil(() -> fragment.adapter.getCount() == 1);
        // Waits another 200 ms and checks the count again, so that a late second entry would be
        // caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, fragment.adapter.getCount());
        View row = fragment.adapter.getView(0, null, fragment.gridView);
        File big = new File(root, "Download/big.bin");
        assertEquals(big.getAbsolutePath(), ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Size: 11.00MB", ((TextView) row.findViewById(R.id.textView2)).getText().toString());

        // A long press opens the file with ACTION_VIEW; a short click below checks it for
        // deletion.
        row.performLongClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());

        row.performClick();
        confirmDelete(fragment.deleteButton);
        idleUntil(() -> fragment.adapter.getCount() == 0);
        assertFalse(big.exists());
    }

    @Test
    public void imageCleanerKeepsItsListAndChecksWhenTheScreenComesBack() throws Exception {
        ActivityController<ToolsFramageManager> controller = launch(R.string.tools_imageclear);
        ImageClearFragment fragment = (ImageClearFragment) controller.get().getFragment();
        idleUntil(() -> fragment.adapter.getCount() == 3);
        ((CheckBox) fragment.adapter.getView(0, null, fragment.gridView).findViewById(R.id.checkbox)).setChecked(true);

        // A full stop and restart cycle. The list, the checked box and the Delete label must all
        // come back unchanged, without a new selection.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, fragment.adapter.getCount());
        assertTrue(((CheckBox) fragment.adapter.getView(0, null, fragment.gridView).findViewById(R.id.checkbox)).isChecked());
        assertEquals("Delete(1/3)", fragment.deleteButton.getText().toString());
    }

    @Test
    public void imageThatCannotBeDeletedStaysListedAndChecked() throws Exception {
        ToolsFramageManager activity = openTool(R.string.tools_imageclear);
        ImageClearFragment fragment = (ImageClearFragment) activity.getFragment();
        idleUntil(() -> fragment.adapter.getCount() == 3);
        View row = fragment.adapter.getView(0, null, fragment.gridView);
        File kept = new File(((TextView) row.findViewById(R.id.textView)).getText().toString());
        // The image has become a folder with a file in it, which delete() cannot remove, even as root.
        assertTrue(kept.delete());
        writeFile(new File(kept, "inside"), 1);
        ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);

        // Keeps the dialog shown for the scan, so that the wait below can tell it apart from the
        // dialog the delete shows.
        AlertDialog scanDialog = fragment.progressDialog;
        confirmDelete(fragment.deleteButton);
        // Waits until a new dialog has replaced the scan dialog and has closed, which means the
        // delete pass is over.
        idleUntil(() -> fragment.progressDialog != scanDialog && !fragment.progressDialog.isShowing());
        // The entry that failed to delete stays first in the list, stays checked and is still
        // counted.
        assertEquals(3, fragment.adapter.getCount());
        assertEquals(kept.getPath(), ((TextView) fragment.adapter.getView(0, null, fragment.gridView).findViewById(R.id.textView)).getText().toString());
        assertEquals("Delete(1/3)", fragment.deleteButton.getText().toString());
    }

    @Test
    public void closingThePlayerOfAPausedVideoStopsIt() throws Exception {
        ToolsFramageManager activity = openTool(R.string.tools_videoclear);
        VideoClearFragment fragment = (VideoClearFragment) activity.getFragment();
        idleUntil(() -> fragment.adapter.getCount() == 1);
        fragment.adapter.getView(0, null, fragment.gridView).findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The video is paused before the player is closed; closing must still leave the VideoView
        // in the STOP state.
        fragment.videoView.pause();
        fragment.playerLayout.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, fragment.playerLayout.getVisibility());
        assertEquals(ShadowVideoView.STOP, shadowOf(fragment.videoView).getCurrentVideoState());
    }
}
