/*
 * Shows cleanable files in seven groups of an expandable list, lets the user check them, and
 * deletes them. onStart calls initAdapterAndScan, which needs storage access before it builds the
 * TrashAdapter and starts FileScanner. The Scan button runs ScanTask, whose ScanFinisher clears
 * and refills the groups through updateGroup and loadGroup. The Clean button counts checked items
 * into total and starts DeleteThread. These helpers share this fragment's adapter lists and its
 * dialog, progressBar, cancelled and total fields.
 */
package app.trash;

import app.storage.FileScanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.androidassistant.free.R;
import com.tools.tools.ApkInstaller;
import com.tools.tools.FormatUtils;

import app.battery.IconLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashFragment extends Fragment {

    /**
     * One slot shared by the initial scan dialog, the Scan dialog and the delete dialog. Each new
     * dialog overwrites it, and the finishers and cancel handlers dismiss whatever it holds at
     * that moment.
     */
    public AlertDialog dialog;
    /**
     * Stays null until storage access is granted; onStart, startScan and startClean all test it.
     */
    TrashAdapter adapter;
    RelativeLayout rootView;
    LayoutInflater inflater;
    ExpandableListView listView;
    /**
     * Built by startClean or ScanHandler; DeleteProgressUpdater and ScanTask.onProgress write to
     * whichever was built last.
     */
    NumberProgressBar progressBar;
    Resources resources;
    /**
     * Set in onCreateView; TrashItem uses it to read archive info, labels and icons.
     */
    PackageManager packageManager;


    /**
     * True only if every listed permission is granted. It stops at the first refusal, and an empty
     * array gives true. The printed value is the negation, true when something is missing.
     */
    @SuppressWarnings("null")
    protected boolean hasPermissions(Activity context, String[] permissions) {
        boolean allowed = true;

        for (String permission : permissions) {
            int res = context.checkSelfPermission(permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                allowed = false;
                break;
            }
        }
        System.out.println(!allowed);
        return allowed;

    }


    // On Android 11+ asks for all-files access, otherwise (or if that fails) for the storage permissions.
    public boolean checkStoragePermission(Activity context, int requestcode) {
        // Returns false only when it has just launched a request, whose answer arrives later; true
        // means the caller may go ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // If all-files access is already held, the method returns true without looking at
                // the runtime storage permissions.
                if (!Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    // This is the fragment's own startActivityForResult, so any result is
                    // delivered to this fragment.
                    startActivityForResult(intent, requestcode);
                    return false;
                }
            } catch (Exception e) {
                // Reached when the all-files check or the launch of the settings screen throws; it
                // falls back to the runtime permission request.
                if (!hasPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
                    // A request goes out only when both permissions are refused; with exactly one
                    // granted, the method returns true.
                    if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestcode);
                        return false;
                    }
                }
            }
        } else {
            if (!hasPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
                if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestcode);
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns true for a regular file that was deleted, and for a directory that is gone after
     * its recursive removal. A missing path reports false, so the child-click handler keeps such
     * an entry in the list.
     */
    public boolean deleteFile(String path) {
        File file = new File(path);

        if (file.exists()) {
            if (file.isFile()) {
                return file.delete();
            } else {
                deleteRecursive(file);
                // deleteRecursive reports nothing, so success is judged by whether the directory
                // is gone afterwards.
                return !file.exists();
            }
        }
        return false;
    }

    /**
     * Deletes depth first, children before their directory, because File.delete fails on a
     * directory that still has entries.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                // listFiles returns null for a directory that can't be read; its children are then
                // skipped, and its own delete fails if it still has entries.
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    int count;
                    if ((count = files.length) > 0) {
                        for (int i = 0; i < count; i++) {
                            deleteRecursive(files[i]);
                        }
                    }
                }
            }
            // The delete() call sits inside this print, so this line is what deletes the entry.
            // canWrite and canExecute are evaluated first, so they report the state before
            // deletion.
            System.out.println(fileOrDirectory.getAbsolutePath() + "   " + fileOrDirectory.canWrite() + "   " + fileOrDirectory.canExecute() + "   " + fileOrDirectory.delete());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set by the delete dialog's cancel listener and read by DeleteThread before each item so it
     * can stop early.
     */
    boolean cancelled;

    /**
     * Number of checked items when a clean starts; DeleteProgressUpdater divides by it, so 3
     * deleted of 4 gives 75.
     */
    int total = 0;

    /**
     * Counts checked items first. With none checked, or no list yet because storage access is
     * missing, it returns before any dialog or thread, which keeps total nonzero while a
     * DeleteThread runs.
     */
    public void startClean() {
        if (adapter == null) return;
        total = 0;
        for (int i = 0; i < TrashAdapter.getChildLists(adapter).length; i++) {
            for (int j = TrashAdapter.getChildLists(adapter)[i].size() - 1; j >= 0; j--) {
                if (((TrashItem) TrashAdapter.getChildLists(adapter)[i].get(j)).checked) {
                    total++;
                }
            }
        }
        if (total == 0) {
            return;
        }
        // Reset so that an earlier cancel doesn't stop the new DeleteThread at its first check.
        cancelled = false;
        View progressBarView = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
        progressBar = progressBarView.findViewById(R.id.numberbar1);
        progressBar.setSuffix(null);
        // The bar shows this prefix before the percent; DeleteProgressUpdater later fills the
        // suffix with the deleted count.
        String prefix = getString(R.string.delete) + ": ";
        progressBar.setPrefix(prefix);
        dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setView(progressBarView);
        // Outside touches don't cancel the dialog, but the back key still does and runs the
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling raises cancelled, which DeleteThread checks before each item, and then closes
        // the activity; errors such as a null activity are swallowed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dia) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    cancelled = true;
                    getActivity().finish();
                } catch (Exception e) {
                }
            }
        });

        // A transparent window background, so that only the inflated bar is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown before the thread starts, so DeleteFinisher finds this dialog in the field and can
        // dismiss it.
        dialog.show();
        // Runs off the UI thread; its progress and its finish come back through runOnUiThread.
        new DeleteThread(this).start();
    }


    public void startScan() {
        // Without storage access there is no list for the scan to fill.
        if (adapter == null) return;
        // ScanTask takes the activity as its Context and builds its ScanHandler during
        // construction, on the calling thread.
        ScanTask st = new ScanTask(this, getActivity());
        st.start();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs only until an adapter exists. If the permission check bailed out, a later onStart,
        // such as after returning from the settings screen, tries again.
        if (adapter == null) {
            initAdapterAndScan();
        }
    }

    public void initAdapterAndScan() {
        // 120 is passed on as the request code of the permission request or the settings screen.
        if (!checkStoragePermission(getActivity(), 120)) {
            return;
        }
        // Set before the scan, so updateGroup has an adapter to fill.
        adapter = new TrashAdapter();
        listView.setAdapter(adapter);
        // Declared final so that the cancel listener can clear its running flag.
        final FileScanner scanner = new FileScanner();


        // An indeterminate spinner shown while FileScanner runs.
        ProgressBar pb = new ProgressBar(getActivity());


        dialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog).create();
        dialog.setView(pb);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dia) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Clears the scanner's running flag before closing the activity.
                    scanner.running = false;
                    getActivity().finish();
                } catch (Exception e) {
                }
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        scanner.scan(this);


    }


    /**
     * Appends the items to group i and posts a redraw to the UI thread. loadGroup runs on the
     * caller's thread and never clears the list, so callers such as ScanFinisher empty it first.
     */
    public void updateGroup(int i, List items) {
        adapter.loadGroup(i, items);
        getActivity().runOnUiThread(new GroupUpdater(i));
    }


    /**
     * Redraws one group by expanding and then collapsing it, which leaves it collapsed.
     */
    class GroupUpdater implements Runnable {
        final int group;

        GroupUpdater(int i) {
            group = i;
        }

        public void run() {
            listView.expandGroup(group);
            listView.collapseGroup(group);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.zzz_trash_main, container, false);
        // Kept from the activity for TrashItem and TrashAdapter, which inflate rows outside this
        // method; the parameter shadows this field here.
        this.inflater = LayoutInflater.from(getActivity());
        packageManager = getActivity().getPackageManager();
        resources = getResources();


        listView = rootView.findViewById(R.id.expandableListView);

        // button2 starts a rescan; button1 below starts a clean of the checked items.
        Button button = (Button) rootView.findViewById(R.id.button2);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });


        button = (Button) rootView.findViewById(R.id.button1);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startClean();
            }
        });

        // Tapping a row opens an info dialog with the item's label, path, detail and formatted
        // size. Its two buttons pass the path to ApkInstaller.install or delete the file.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                final TrashItem item = ((TrashItem) adapter.getChild(groupPosition, childPosition));
                View view = TrashFragment.this.inflater.inflate(R.layout.zzz_trash_dialog_info, null);
                ((TextView) view.findViewById(R.id.textView1)).setText(getString(R.string.trash_dialog_path, item.label, item.path, item.detail, FormatUtils.formatSize(item.size)));
                new AlertDialog.Builder(getActivity()).setView(view)
                        .setNegativeButton(R.string.trash_dialog_view, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p1, int p2) {
                                ApkInstaller.install(getActivity(), item.path);
                            }
                        })
                        .setPositiveButton(R.string.trash_dialog_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p1, int p2) {
                                if (deleteFile(item.path)) {
                                    // On success the entry at the clicked position is removed and
                                    // the byte total recomputed; collapsing and then expanding
                                    // redraws the group while keeping it open.
                                    TrashAdapter.getChildLists(adapter)[groupPosition].remove(childPosition);
                                    adapter.updateGroupSize(groupPosition);
                                    parent.collapseGroup(groupPosition);
                                    parent.expandGroup(groupPosition);
                                }
                            }
                        }).show();
                return true;
            }
        });

        return rootView;
    }

    /**
     * One listed file: its path, byte size, display label and detail, a cached icon, a type code
     * that chooses its row layout and icon, and the checked flag that startClean and DeleteThread
     * read.
     */
    public class TrashItem {


        File file;
        String path;
        ApplicationInfo appInfo;
        long size;
        String label;
        Bitmap icon;
        String detail;

        /**
         * loadGroup sets the type code from the group index; createChildView and loadIcon branch
         * on it.
         */
        int type;
        boolean checked = false;

        /**
         * Takes the size from File.length and the detail from the last-modified time as formatted
         * by FormatUtils.
         */
        public TrashItem(File f, int type) {
            file = f;
            this.type = type;
            path = f.getAbsolutePath();
            label = f.getName();
            size = f.length();
            detail = FormatUtils.formatDate(file.lastModified());
        }

        /**
         * Constructor for archives, with type 7. It relabels the item from the package inside and
         * records whether that package is installed, older or absent.
         */
        public TrashItem(File f) {
            this(f, 7);
            try {
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.MATCH_UNINSTALLED_PACKAGES);

                appInfo = packageInfo.applicationInfo;
                // Pointing both source paths at the archive lets loadLabel and loadIcon read the
                // package's resources from the file.
                appInfo.publicSourceDir = appInfo.sourceDir = path;
                label = appInfo.loadLabel(packageManager).toString() + "(" + packageInfo.versionName + ")";

                PackageInfo current = packageManager.getPackageInfo(appInfo.packageName, 0);

                // For example, installed versionCode 10 and archive 12 give the upgrade text,
                // while 12 and 12, or 14 and 12, give the installed text.
                if (current.versionCode < packageInfo.versionCode) {
                    detail = getString(R.string.trash_apk_upgrade);
                } else {
                    detail = getString(R.string.trash_apk_installed);
                }
            } catch (Exception e) {
                // Reached when the package isn't installed, and also when the archive can't be
                // parsed. In the second case packageInfo is null, the label stays the file name
                // and appInfo stays null.
                detail = getString(R.string.trash_apk_no_install);
            }
            if (label == null) {
                label = "Unkown";
            }
        }


        /**
         * Builds a fresh row on every call; no view is reused.
         */
        public View createChildView(final int groupPosition) {
            View view = inflater.inflate(R.layout.zzz_trash_child_item, null);

            ImageView imageView = view.findViewById(R.id.imageView1);

            TextView textView = view.findViewById(R.id.textView1);
            // Type 6 rows show the full path over several lines next to a square thumbnail,
            // instead of a label and detail.
            if (type == 6) {
                imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        FormatUtils.thumbnailSize(getActivity()), FormatUtils.thumbnailSize(getActivity())
                ));
                textView.setSingleLine(false);
                textView.setText(path);
                ((TextView) view.findViewById(R.id.textView2)).setVisibility(View.GONE);
            } else {
                textView.setText(label);
                ((TextView) view.findViewById(R.id.textView2)).setText(detail);
            }

            loadIcon(imageView);
            TextView textView3 = view.findViewById(R.id.textView3);
            textView3.setText(FormatUtils.formatSize(size));
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
            // Set before the listener below is attached, so restoring the saved state doesn't
            // trigger the collapse and expand.
            checkBox.setChecked(checked);
            // Not focusable, so tapping elsewhere on the row still reaches the list's child-click
            // handler.
            checkBox.setFocusable(false);
            // Tapping the size text toggles the checkbox, which in turn runs its listener.
            textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Recomputes the group's all-checked flag, then collapses and expands to
                    // redraw the group while keeping it open.
                    checked = isChecked;
                    TrashItem.this.fragment().adapter.updateGroupChecked(groupPosition);
                    listView.collapseGroup(groupPosition);
                    listView.expandGroup(groupPosition);
                }
            });
            return view;
        }

        /**
         * Caches a bitmap in icon on the first load, so later calls skip the switch and set it
         * directly. Types 2, 4, 9 and 10 use fixed drawables, and type 8 hands off to IconLoader;
         * all of these return without caching. Other types left with no bitmap fall back to
         * default_icon.
         */
        public void loadIcon(ImageView imageView) {
            try {
                if (icon == null) {
                    switch (type) {
                        case 9:
                        case 4:
                            imageView.setImageResource(R.drawable.filemanager_text);
                            return;
                        case 10:
                            imageView.setImageResource(R.drawable.kk);
                            return;
                        case 2:
                            imageView.setImageResource(R.drawable.pop_ringtone);
                            return;
                        case 5:
                            try {
                                icon = FormatUtils.drawableToBitmap(appInfo.loadIcon(packageManager), FormatUtils.iconSize(getActivity()));
                            } catch (Exception e) {
                            }
                            imageView.setImageBitmap(icon);
                            break;
                        case 7:
                            try {
                                // If appInfo is null this call fails, icon stays null, and the
                                // default icon is used below.
                                icon = FormatUtils.drawableToBitmap(packageManager.getApplicationIcon(appInfo), FormatUtils.iconSize(getActivity()));
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }
                            imageView.setImageBitmap(icon);
                            break;
                        case 6:
                            // loadImage sets the thumbnail itself, so the final setImageBitmap
                            // skips type 6 to avoid overwriting it.
                            FormatUtils.loadImage(getActivity(), "file:///" + path, imageView);
                            break;
                        case 8:
                            IconLoader.load(getActivity(), getActivity().getPackageManager(), getResources(), file, imageView);
                            return;
                    }
                    // Types outside the switch and failed app-icon loads end up here.
                    if (type != 6 && icon == null) {
                        icon = BitmapFactory.decodeResource(resources, R.drawable.default_icon);
                        imageView.setImageBitmap(icon);
                    }
                }
                // Also reapplies the cached bitmap on later calls.
                if (type != 6) {
                    imageView.setImageBitmap(icon);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Gives the checkbox listener the enclosing fragment.
         */
        final TrashFragment fragment() {
            return TrashFragment.this;
        }

    }


    /**
     * Backs the expandable list with parallel arrays indexed by group: item lists, names, byte
     * totals and all-checked flags.
     */
    public class TrashAdapter extends BaseExpandableListAdapter {

        /**
         * Each list holds TrashItem objects; DeleteThread and the child-click handler remove from
         * them directly.
         */
        List[] childLists;
        String[] groupNames;
        long[] groupSizes;
        boolean[] groupChecked;


        public TrashAdapter() {
            // Group order matters. loadGroup's index selects the filter and item type, and
            // ScanFinisher fills indices 0 through results.length, so the categories plus one
            // must fit in these seven.
            groupNames = new String[]{getString(R.string.trash_system), getString(R.string.systemcleaner_emptydirectory), getString(R.string.systemcleaner_emptyfile), getString(R.string.systemcleaner_apk), getString(R.string.systemcleaner_thumbnail), getString(R.string.systemcleaner_audio), getString(R.string.systemcleaner_download)};
            groupSizes = new long[groupNames.length];
            for (int i = 0; i < groupSizes.length; i++) {
                // -1 marks a group that hasn't been loaded yet. getGroupView then leaves out its
                // count and size, and loadGroup resets the value to 0 first.
                groupSizes[i] = -1;
            }
            childLists = new List[groupNames.length];
            for (int i = 0; i < childLists.length; i++) {
                childLists[i] = new ArrayList();
            }
            groupChecked = new boolean[groupNames.length];
        }

        /**
         * Returns the array itself, so callers' removals and clears change what the list shows.
         */
        static List[] getChildLists(TrashAdapter adapter) {
            return adapter.childLists;
        }

        static boolean[] getGroupChecked(TrashAdapter adapter) {
            return adapter.groupChecked;
        }

        /**
         * True only when every child is checked. An empty group comes out true, though
         * getGroupView applies the flag only to groups that have children.
         */
        public void updateGroupChecked(int i) {
            for (int j = 0; j < childLists[i].size(); j++) {
                if (!((TrashItem) childLists[i].get(j)).checked) {
                    groupChecked[i] = false;
                    return;
                }
            }
            groupChecked[i] = true;
        }

        /**
         * A position out of range yields null instead of throwing.
         */
        @Override
        public TrashItem getChild(int groupPosition, int childPosition) {
            TrashItem item = null;
            try {
                item = (TrashItem) childLists[groupPosition].get(childPosition);
            } catch (Exception e) {
            }
            return item;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            try {

                // A null child makes this line throw, and the catch returns a hidden, empty
                // TextView.
                return getChild(groupPosition, childPosition).createChildView(groupPosition);
            } catch (Exception e) {
                TextView v = new TextView(getContext());
                v.setVisibility(View.GONE);
                return v;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (childLists[groupPosition] == null) {
                return 0;
            }

            return childLists[groupPosition].size();
        }

        @Override
        public long getCombinedChildId(long p1, long p2) {
            return 0L;
        }

        @Override
        public long getCombinedGroupId(long p1) {
            return 0L;
        }

        @Override
        public String getGroup(int groupPosition) {
            return groupNames[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return groupNames.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.zzz_trash_item, null);
            ((TextView) view.findViewById(R.id.textView1)).setText(getGroup(groupPosition));
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
            // Count and size appear only for groups that loadGroup has filled, for example 3 items
            // shown as 3, a slash, then the formatted byte total.
            if (groupSizes[groupPosition] != -1) {
                ((TextView) view.findViewById(R.id.textView2)).setText(getChildrenCount(groupPosition) + "/" + FormatUtils.formatSize(groupSizes[groupPosition]));
                if (getChildrenCount(groupPosition) > 0) {
                    checkBox.setChecked(groupChecked[groupPosition]);
                }
            }
            checkBox.setFocusable(false);
            // Attached after setChecked, so showing the saved state doesn't fire it. A toggle
            // marks every child and flips expansion twice, which redraws the group and restores
            // the expansion it had when this row was built.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton p1, boolean checked) {
                    groupChecked[groupPosition] = checked;
                    for (int i = 0; i < childLists[groupPosition].size(); i++) {
                        ((TrashItem) childLists[groupPosition].get(i)).checked = checked;
                    }
                    if (isExpanded) {
                        listView.collapseGroup(groupPosition);
                        listView.expandGroup(groupPosition);
                    } else {
                        listView.expandGroup(groupPosition);
                        listView.collapseGroup(groupPosition);
                    }
                }
            });
            return view;

        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int p1, int p2) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupCollapsed(int p1) {
        }

        @Override
        public void onGroupExpanded(int p1) {
        }

        /**
         * Observers are dropped, so changes reach the list only through the expand and collapse
         * calls made after each edit.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver p1) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver p1) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        // Group index selects the category and the item type used for its icon.
        public void loadGroup(int group, List items) {
            // An index outside 0 to 6 throws on the next line and is ignored; a failure partway
            // through a loop keeps the items added so far.
            try {
                // The total starts from zero, but items are only appended, so the caller clears
                // the list first for a fresh load.
                groupSizes[group] = 0L;
                switch (group) {
                    case 0:
                        for (Object o : items) {
                            File f = (File) o;
                            // Keeps only entries that are writable and not executable.
                            if (!f.canExecute() && f.canWrite()) {
                                TrashItem t = new TrashItem(f, 4);
                                childLists[group].add(t);
                                groupSizes[group] += t.size;
                            }
                        }
                        break;
                    case 1:
                        for (Object o : items) {
                            File f = (File) o;
                            // Keeps directories that list no entries; listFiles gives null for
                            // non-directories and for directories that can't be read, and those
                            // are skipped.
                            File[] files = f.listFiles();
                            if (files != null) {
                                if (files.length < 1) {
                                    TrashItem t = new TrashItem(f, 10);
                                    childLists[group].add(t);
                                    groupSizes[group] += t.size;
                                }
                            }

                        }
                        break;
                    case 2:
                        for (Object o : items) {
                            File f = (File) o;

                            TrashItem t = new TrashItem(f, 9);
                            childLists[group].add(t);
                            groupSizes[group] += t.size;

                        }
                        break;
                    case 3:
                        for (Object o : items) {
                            File f = (File) o;
                            // The archive constructor labels the item from the package inside it.
                            TrashItem t = new TrashItem(f);
                            childLists[group].add(t);
                            groupSizes[group] += t.size;
                        }
                        break;
                    case 4:
                        for (Object o : items) {
                            File f = (File) o;
                            TrashItem t = new TrashItem(f, 6);
                            childLists[group].add(t);
                            groupSizes[group] += t.size;
                        }
                        break;
                    case 5:
                        for (Object o : items) {
                            File f = (File) o;
                            TrashItem t = new TrashItem(f, 2);
                            childLists[group].add(t);
                            groupSizes[group] += t.size;
                        }
                        break;
                    case 6:
                        for (Object o : items) {
                            File f = (File) o;
                            TrashItem t = new TrashItem(f, 8);
                            childLists[group].add(t);
                            groupSizes[group] += t.size;
                        }
                        break;
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Recomputes the total from the items still in the list; it is called after removals.
         */
        public void updateGroupSize(int group) {
            try {
                long sum = 0;
                for (int j = childLists[group].size() - 1; j >= 0; j--) {
                    sum += ((TrashItem) childLists[group].get(j)).size;
                }
                groupSizes[group] = sum;
            } catch (Exception ex) {
            }
        }

    }
}
