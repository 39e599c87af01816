/*
 * Shows large files found by a storage scan in a one-column list, lets the user check rows and
 * deletes the checked files behind a progress dialog. onStart builds the FileAdapter once. When
 * storage access is already held, startScan runs a BigFilesScanTask for category 2 of
 * FileScanner's sorting, which holds files over 10 MB that are neither images nor videos; the task
 * adds rows on the UI thread. The delete button asks for confirmation, then
 * FileAdapter.deleteSelected deletes on a worker thread and reports to a main-thread Handler that
 * owns the dialog and removes rows. The scan and the deletion both store their dialog and bar in
 * progressDialog and progressBar.
 */
package app.imageclear;

import android.Manifest;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.androidassistant.free.R;
import com.tools.tools.ApkFileHelper;
import com.tools.tools.ApkInstaller;
import com.tools.tools.FormatUtils;
import com.tools.tools.ThemeUtils;

import app.battery.IconLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BigFilesClearFragment extends Fragment {

    /**
     * Read by FileFoundRunnable to add scanned files; null until onStart runs.
     */
    public FileAdapter adapter;
    /**
     * Its label is kept as "delete(checked/total)" by the checkbox listener, the scan runnable and
     * the deletion handler.
     */
    Button deleteButton;
    AnimatorSet previewAnimator;
    GridView gridView;
    /**
     * Holds whichever dialog was created last: the scan progress dialog from ScanHandler or the
     * deletion dialog from deleteSelected.
     */
    AlertDialog progressDialog;
    /**
     * Bar inside progressDialog; BigFilesScanTask.onProgress writes the scanned-file count into
     * its suffix.
     */
    NumberProgressBar progressBar;
    public View rootView;
    ViewPager viewPager;
    ImageView previewImage;
    /**
     * Set in onStart; BigFilesScanTask.onFileFound drops files while it is still null.
     */
    public Activity activity;
    /**
     * Set by startScan, after which onStart skips its whole setup.
     */
    boolean scanStarted;

    /**
     * Path, size and name are read once from the File when the row is created; selected follows
     * the row's checkbox.
     */
    class FileItem {
        String path;
        long size;
        boolean selected = false;
        String name;
        File file;

        FileItem(File file) {
            this.file = file;
            this.path = file.getAbsolutePath();
            this.size = file.length();
            name = file.getName();
        }
    }

    /**
     * Rows for the scanned files. checkedCount is a running tally kept by the checkbox listener
     * rather than a recount, and deleteSelected works on the items whose selected flag is set.
     */
    class FileAdapter extends ArrayAdapter {
        int columnWidth;
        int padding;
        Activity activity;

        /**
         * Number of selected items counted at the start of deleteSelected; it is the progress
         * bar's maximum and the base for the checked count left afterwards.
         */
        int selectedCount;
        int checkedCount = 0;
        // Set when the deletion progress dialog is cancelled; the worker then stops.
        volatile boolean cancelled;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so the listeners below are bound only to this
            // position.
            View item = View.inflate(getContext(), R.layout.item_bigfiles, null);
            item.setBackgroundColor(ThemeUtils.getAttrColor(activity,
                    R.attr.color_item_background));
            ImageView imageView = (ImageView) item.findViewById(R.id.imageView1);
            TextView textView = (TextView) item.findViewById(R.id.textView1);
            textView.setText(((FileItem) getItem(position)).path);
            TextView textView2 = (TextView) item.findViewById(R.id.textView2);
            textView2.setText(getString(R.string.size) + ": " + FormatUtils.formatSize(((FileItem) getItem(position)).size));
            final CheckBox checkBox = (CheckBox) item.findViewById(R.id.checkBox1);
            // The state is restored before the change listener is attached, so redrawing a checked
            // row does not count it again.
            checkBox.setChecked(((FileItem) getItem(position)).selected);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the row flips the checkbox, which fires the listener below, so
                    // counting happens only there.
                    checkBox.setChecked(!checkBox.isChecked());
                }

            });
            item.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the row's click listener does not
                    // also toggle the checkbox.
                    ApkInstaller.install(activity, ((FileItem) getItem(position)).path);
                    return true;
                }

            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    ((FileItem) getItem(position)).selected = isChecked;
                    // Example: with 2 of 5 rows checked, checking a third sets the label to
                    // "(3/5)".
                    if (isChecked) {
                        checkedCount++;
                    } else {
                        checkedCount--;
                    }
                    deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount() + ")");
                }

            });
            IconLoader.load(activity, activity.getPackageManager(),
                    activity.getResources(), ((FileItem) getItem(position)).file, imageView);
            return item;
        }

        public FileAdapter(Activity activity) {
            super(activity, android.R.layout.simple_list_item_1);
            this.activity = activity;
            padding = activity.getResources().getDimensionPixelSize(
                    R.dimen.size_6);
            // Two columns with three gaps across the screen; for a 1080 px screen and 18 px
            // padding this is (1080 - 54) / 2 = 513 px.
            columnWidth = (FormatUtils.getScreenWidth(activity) - padding * 3) / 2;
        }

        int anchorIndex = -1;
        float touchX = -1, touchY = -1;

        /**
         * Counts the selected rows, then deletes their files on a worker thread. The Handler below
         * runs on the thread that calls this, the UI thread when started from the confirm dialog,
         * and there it shows progress and removes each row whose file was deleted.
         */
        public void deleteSelected() {
            selectedCount = 0;
            for (int i = getCount() - 1; i >= 0; i--) {
                if (((FileItem) getItem(i)).selected) selectedCount++;
            }
            // -1 shows the progress dialog, -2 closes it, any other value is the index of a deleted item
            final Handler handler = new Handler() {
                // Files deleted in this run; the -2 case subtracts it from selectedCount.
                int deletedCount = 0;

                public void handleMessage(Message msg) {
                    if (msg.what == -1) {
                        View progressBarLayout = LayoutInflater
                                .from(getActivity()).inflate(
                                        R.layout.zzz_trash_progressbar, null);
                        progressBar = (NumberProgressBar) progressBarLayout
                                .findViewById(R.id.numberbar1);
                        // getOuter().progressBar is the same field just assigned; its maximum is
                        // the number of selected rows, so the bar is full when every one of them
                        // has been deleted.
                        getOuter().progressBar.setMax(selectedCount);
                        progressBar
                                .setPrefix(getString(R.string.tools_imageclear_deleting));
                        progressDialog = new AlertDialog.Builder(getActivity())
                                .create();
                        progressDialog.setView(progressBarLayout);
                        // Touches outside cannot close the dialog; only a cancel, such as the back
                        // key, reaches the listener below.
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        // Stops the worker through the cancelled flag, so no -2 is
                                        // queued, and then finishes the activity; any exception
                                        // here is ignored.
                                        try {
                                            if (progressDialog != null
                                                    && progressDialog
                                                    .isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            cancelled = true;
                                            getActivity().finish();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                        // A fully transparent window background leaves only the inflated progress
                        // layout visible.
                        progressDialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(0));
                        progressDialog.show();

                    } else if (msg.what == -2) {
                        progressDialog.dismiss();
                        // The selected items whose file could not be deleted stay listed and
                        // checked.
                        checkedCount = selectedCount - deletedCount;
                        // Example: 4 selected and 3 deleted leave checkedCount at 1, so the label
                        // reads "(1/N)" with N the rows remaining.
                        getOuter().deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount() + ")");
                    } else {
                        deletedCount++;
                        // msg.what is the index the worker found. The worker goes from the last
                        // index down, so removing row i shifts only rows after it, which were
                        // already handled, and lower indices still queued stay valid. Example:
                        // with rows 2 and 5 checked, row 5 is removed first and index 2 still
                        // names the same item.
                        getOuter().adapter.remove((FileItem) getItem(msg.what));

                        // The suffix reads like "3 / 4", and the bar advances to the number
                        // deleted so far.
                        progressBar.setSuffix(deletedCount + " / " + selectedCount);
                        progressBar.setProgress(deletedCount);
                    }
                }
            };
            Thread thread = new Thread() {
                public void run() {
                    super.run();
                    // -1 is queued before any index and -2 after the last, so the dialog exists
                    // before progress arrives and closes exactly once; after a cancel no -2 is
                    // queued.
                    handler.sendEmptyMessage(-1);
                    // The flag is checked before each row, so a cancel stops the deletion at the
                    // next row.
                    for (int i = getCount() - 1; i >= 0 && !cancelled; i--) {
                        if (((FileItem) getItem(i)).selected) {
                            // The row is removed only when delete() succeeded.
                            if (new File(((FileItem) getItem(i)).path).delete())
                                handler.sendEmptyMessage(i);
                        }
                    }
                    if (!cancelled)
                        handler.sendEmptyMessage(-2);
                }
            };
            thread.start();
        }

        /**
         * Gives the handler and listeners a plain reference to the enclosing fragment's fields.
         */
        final BigFilesClearFragment getOuter() {
            return BigFilesClearFragment.this;
        }

    }

    /**
     * True as soon as one listed permission is not granted; an empty list gives false.
     */
    public boolean hasMissingPermissions(Activity act, List permissions) {
        boolean missing = false;
        for (int i = 0; i < permissions.size(); i++) {
            if (act.checkSelfPermission((String) permissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                missing = true;
                break;
            }
        }
        return missing;
    }

    /**
     * Fragment Life cycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same layout as ImageClearFragment; the background colors come from the current
        // theme's attributes.
        rootView = inflater.inflate(R.layout.imageclear_main, container,
                false);
        rootView.setBackgroundColor(ThemeUtils.getAttrColor(getActivity(),
                R.attr.color_background));
        rootView.findViewById(R.id.linearLayout).setBackgroundColor(
                ThemeUtils.getAttrColor(getActivity(), R.attr.color_buttonbar));
        previewImage = (ImageView) rootView.findViewById(R.id.imageView);
        // A tap on the full-size preview plays previewAnimator when one is set.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigFilesClearFragment.this.startPreviewAnimation();
            }

        });
        deleteButton = (Button) rootView.findViewById(R.id.button1);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation sits at the bottom of the screen and cannot be cancelled, so
                // only OK, which starts deleteSelected, or Cancel closes it.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.confirm_del_file)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.deleteSelected();
                            }

                        })
                        .setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).setCancelable(false).show().getWindow().setGravity(
                        Gravity.BOTTOM);

            }

        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once a scan has started, a later start keeps its list, its checks and a scan still running.
        if (scanStarted) return;
        // activity is captured before the scan can run, since the scan reads it.
        activity = getActivity();
        gridView = rootView.findViewById(R.id.gridView);
        // One column; the vertical spacing is given in pixels.
        gridView.setNumColumns(1);
        gridView.setVerticalSpacing(3);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        adapter = new FileAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setScrollingCacheEnabled(false);
        // 160 is passed through as the request code; when the call returns false, no scan starts
        // here.
        if (requestStoragePermission(getActivity(), 160)) {
            startScan();
        }
    }

    /**
     * Returns true only when access is already held, and false whenever it had to ask. From API
     * level R it checks all-files access and, if that is missing, opens this package's all-files
     * access settings screen with id as the request code. If that screen cannot be started, it
     * falls back to the runtime read and write permissions. Below R only the runtime permissions
     * are checked and requested.
     */
    public boolean requestStoragePermission(Activity activity, int id){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(
                            android.provider.Settings
                                    .ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:"
                            + activity.getPackageName()));
                    startActivityForResult(intent, id);
                } catch (Exception e) {
                    List permissions=new ArrayList();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (hasMissingPermissions(activity,
                            permissions)) {
                        activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE },
                                id);
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }else {
            List permissions=new ArrayList();
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasMissingPermissions(activity,
                    permissions)) {
                activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE },
                        id);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is set before the thread starts, so a later onStart leaves the running scan and its
     * list alone.
     */
    public void startScan() {
        scanStarted = true;
        Thread scanTask = new BigFilesScanTask(this, getActivity(), 2);
        scanTask.start();
    }

    /**
     * When the preview is visible, plays the preview animation and returns true; when it is
     * already gone, it does nothing and returns false.
     */
    public boolean hidePreviewIfShown() {
        if (previewImage.getVisibility() != View.GONE) {
            startPreviewAnimation();
            return true;
        }
        return false;
    }

    /**
     * Every result, including the one from the access settings screen, goes to
     * ApkFileHelper.handleActivityResult; exceptions from it are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            ApkFileHelper.handleActivityResult(this.getActivity(),
                    requestCode, resultCode, data);
        } catch (Exception e) {

        }
    }

    /**
     * Prints whether an animator is set, then starts it only if there is one.
     */
    public void startPreviewAnimation() {
        System.out.println(previewAnimator != null);
        if (previewAnimator != null) {
            previewAnimator.start();
        }
    }
}
