/*
 * Robolectric tests for the junk cleaner, run on mounted fake storage. The first test writes one
 * sample for each of seven groups and waits for the scan dialog to close. It then opens an item's
 * details dialog, deletes one item, cleans the checked items and rescans. The other tests check
 * that Clean and Rescan delete nothing without storage access, and that a clean which finishes
 * after the activity is destroyed raises no uncaught exception.
 */
package app.trash;

import static app.battery.ToolTestSupport.idleUntil;
import static app.battery.ToolTestSupport.launch;
import static app.battery.ToolTestSupport.mountStorage;
import static app.battery.ToolTestSupport.openTool;
import static app.battery.ToolTestSupport.setAllFilesAccess;
import static app.battery.ToolTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.androidassistant.free.R;
import com.brarilor.ToolsFramageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The junk cleaner (tools_clean): first scan, details dialog, clean and rescan. */
@RunWith(RobolectricTestRunner.class)
public class TrashFragmentTest {

    /**
     * Expands the group so its first child has a place in the flat list, converts the packed child
     * position to that flat index, and clicks it with no view.
     */
    static void clickItem(TrashFragment fragment, int group) {
        fragment.listView.expandGroup(group);
        long packed = ExpandableListView.getPackedPositionForChild(group, 0);
        fragment.listView.performItemClick(null, fragment.listView.getFlatListPosition(packed), 0);
    }

    @Test
    public void scanFillsSevenGroupsAndCleansCheckedItems() throws Exception {
        File root = mountStorage();
        // Each file or folder below fills one group. The log lands in group 0, the apk in group 3,
        // the mp3 in group 5 and the zip in group 6, as the later assertions show.
        File log = writeFile(new File(root, "logs/app.log"), 100);
        new File(root, "emptydir").mkdirs();
        writeFile(new File(root, "notes/empty.txt"), 0);
        File apk = writeFile(new File(root, "apps/game.apk"), 1000);
        writeFile(new File(root, "DCIM/.thumbnails/t1.jpg"), 500);
        File song = writeFile(new File(root, "Music/song.mp3"), 200000);
        writeFile(new File(root, "Download/file.zip"), 5000);

        ToolsFramageManager activity = openTool(R.string.tools_clean);
        TrashFragment fragment = (TrashFragment) activity.getFragment();
        // The scan dialog closing is the sign that the first scan is complete.
        idleUntil(() -> !fragment.dialog.isShowing());
        for (int i = 0; i < 7; i++) {
            assertEquals("group " + i, 1, fragment.adapter.getChildrenCount(i));
        }
        TextView groupSize = fragment.adapter.getGroupView(5, false, null, fragment.listView).findViewById(R.id.textView2);
        // Group 5 holds the 200000-byte mp3: 200000 / 1024 = 195.3125, shown as one item and
        // 195.31KB.
        assertEquals("1/195.31KB", groupSize.getText().toString());

        // The item's details: View opens the file, Delete removes it.
        clickItem(fragment, 3);
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String text = ((TextView) details.findViewById(R.id.textView1)).getText().toString();
        // The details text must name the apk's path and the string for an apk that is not
        // installed.
        assertTrue(text, text.contains(apk.getAbsolutePath()) && text.contains(activity.getString(R.string.trash_apk_no_install)));
        // The negative button opens the file, which shows up as an ACTION_VIEW intent once the
        // main looper has run.
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        clickItem(fragment, 3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        assertEquals(0, fragment.adapter.getChildrenCount(3));

        // A group checkbox checks its items; Clean deletes the checked ones.
        ((CheckBox) fragment.adapter.getGroupView(0, false, null, fragment.listView).findViewById(R.id.checkBox1)).setChecked(true);
        ((CheckBox) fragment.adapter.getChildView(5, 0, true, null, fragment.listView).findViewById(R.id.checkBox1)).setChecked(true);
        activity.findViewById(R.id.button1).performClick();
        idleUntil(() -> !fragment.dialog.isShowing());
        assertFalse(log.exists());
        assertFalse(song.exists());
        assertEquals(0, fragment.adapter.getChildrenCount(0));
        assertEquals(0, fragment.adapter.getChildrenCount(5));
        // The unchecked zip in group 6 survives the clean.
        assertEquals(1, fragment.adapter.getChildrenCount(6));

        // Rescan finds what is new.
        File newLog = writeFile(new File(root, "logs/new.log"), 10);
        activity.findViewById(R.id.button2).performClick();
        // Rescan picks up the newly written log, while the zip is still listed.
        idleUntil(() -> fragment.adapter.getChildrenCount(0) == 1);
        assertEquals(newLog.getAbsolutePath(), fragment.adapter.getChild(0, 0).path);
        assertEquals(1, fragment.adapter.getChildrenCount(6));
    }

    @Test
    public void cleanAndRescanWithoutStorageAccessDoNothing() throws Exception {
        File log = writeFile(new File(mountStorage(), "logs/app.log"), 100);
        setAllFilesAccess(false);
        ToolsFramageManager activity = openTool(R.string.tools_clean);
        activity.findViewById(R.id.button2).performClick();
        // The sleep gives any background work time to run, and idle() then handles whatever it
        // posted, before Clean is pressed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button1).performClick();
        assertTrue(log.exists());
    }

    @Test
    public void cleanEndingAfterTheScreenIsGoneDoesNotCrash() throws Exception {
        File log = writeFile(new File(mountStorage(), "logs/app.log"), 100);
        ActivityController<ToolsFramageManager> controller = launch(R.string.tools_clean);
        TrashFragment fragment = (TrashFragment) controller.get().getFragment();
        idleUntil(() -> !fragment.dialog.isShowing());
        ((CheckBox) fragment.adapter.getGroupView(0, false, null, fragment.listView).findViewById(R.id.checkBox1)).setChecked(true);

        // Uncaught exceptions from any thread, including the delete thread, are collected here;
        // the previous handler is put back in the finally block.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Holding the main queue keeps the delete thread from posting until the screen is gone.
            synchronized (Looper.getMainLooper().getQueue()) {
                controller.get().findViewById(R.id.button1).performClick();
                controller.pause().stop().destroy();
            }
            // Joins every DeleteThread for up to 5 s each, so that its post-destroy work and any
            // crash it causes happen before the assertions.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof DeleteThread) thread.join(5000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means that no thread threw; the log must still be deleted.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertFalse(log.exists());
    }
}
