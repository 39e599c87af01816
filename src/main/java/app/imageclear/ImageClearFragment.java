/*
 * Shows images found by a storage scan as thumbnails, previews a tapped image full size with a
 * zoom animation and deletes checked images. onStart builds the ImageAdapter once. When storage
 * access is already held, startScan runs the inner ImageScanner for category 0 of FileScanner's
 * sorting, whose callbacks post rows on the UI thread and drive a progress dialog through its own
 * ScanHandler. Deletion goes from the confirm dialog to deleteSelected, a worker thread and a
 * main-thread Handler. animatorSet is shared: a thumbnail tap stores the zoom-in set, its end
 * replaces it with the shrink-back set, and playPreviewAnimation starts whichever is stored.
 */
package app.imageclear;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.androidassistant.free.R;
import com.tools.tools.ApkFileHelper;
import com.tools.tools.FormatUtils;
import com.tools.tools.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageClearFragment extends Fragment {

    /**
     * Holds the dialog created last, either the scan dialog or the deletion dialog; the cancel
     * listeners and the finish runnable close it.
     */
    AlertDialog progressDialog = null;
    /**
     * Null until onStart; the scan runnables and the delete handler use it.
     */
    public ImageAdapter adapter;
    public Activity activity;

    ViewPager viewPager;

    NumberProgressBar progressBar;

    /**
     * After a thumbnail tap it holds the zoom-in set; once that ends it holds the reverse set,
     * which shrinks the preview and hides it.
     */
    AnimatorSet animatorSet;

    /**
     * GONE means no preview is open; dismissPreview checks this.
     */
    ImageView previewImage;

    Button deleteButton;

    GridView gridView;

    /**
     * Set by startScan, after which onStart skips its setup.
     */
    boolean scanStarted;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * True at the first permission that is not granted; an empty list gives false.
     */
    public boolean hasMissingPermission(Activity activity, List<String> permissionList){
        for(int i = 0; i < permissionList.size(); i++){
            if(activity.checkSelfPermission(permissionList.get(i)) != PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }
        return false;
    }


    /**
     * Category 0 is images in FileScanner's sorting. The flag is set first, so a later onStart
     * keeps the running scan and its list.
     */
    public void startScan(){
        scanStarted = true;
        ImageScanner scanner = new ImageScanner(getActivity(), 0);
        scanner.start();
    }

    /**
     * When a preview is showing, plays animatorSet and returns true; after the zoom-in has ended,
     * that set shrinks and hides the preview. Returns false when nothing is shown.
     */
    public boolean dismissPreview(){
        if (previewImage.getVisibility() != View.GONE){
            playPreviewAnimation();
            return true;
        }
        return false;
    }

    /**
     * True only when access is already held, and false whenever it had to ask. From API level R it
     * needs all-files access and, if that is missing, opens this package's settings screen for it
     * with requestCode. If that screen cannot start, it asks for the runtime read and write
     * permissions. Below R only those runtime permissions are checked.
     */
    public boolean requestStoragePermission(Activity activity, int requestCode){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(!Environment.isExternalStorageManager()){
                try{
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    String pack = activity.getPackageName();
                    Uri uri = Uri.parse("package:" + pack);
                    intent.setData(uri);
                    startActivityForResult(intent, requestCode);
                }catch (Exception e){
                    List<String> permissionList = Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if(hasMissingPermission(activity, permissionList)){
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                    }else{
                        return true;
                    }
                }
            }else{
                return true;
            }
        }else{
            List<String> permissionList = Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            if(hasMissingPermission(activity, permissionList)){
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Prints whether a set is stored, then starts it if there is one.
     */
    public void playPreviewAnimation(){
        System.out.println(animatorSet != null);
        if(animatorSet != null) animatorSet.start();
    }

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public ImageClearFragment(){
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once a scan has started, a later start keeps its list, its checks and a scan still running.
        if (scanStarted) return;
        // activity is captured before the scan starts, since the scanner's onFileFound drops files
        // while it is null.
        activity = getActivity();
        gridView = rootView.findViewById(R.id.gridView);
        viewPager = rootView.findViewById(R.id.viewPager);
        adapter = new ImageAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setScrollingCacheEnabled(false);
        // 140 is passed through as the request code; when the call returns false, no scan starts
        // here.
        if(requestStoragePermission(getActivity(), 140)) startScan();

    }

    /**
     * Every result, including the one from the access settings screen, goes to
     * ApkFileHelper.handleActivityResult; exceptions are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            ApkFileHelper.handleActivityResult(getActivity(), requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    /**
     * Set in onCreateView; its width and height frame the full-size preview in the zoom math.
     */
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as BigFilesClearFragment, colored from the theme's attributes.
        rootView = inflater.inflate(R.layout.imageclear_main, container, false);
        rootView.setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_background));
        View linearLayout = rootView.findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_buttonbar));
        previewImage = rootView.findViewById(R.id.imageView);
        // Tapping the open preview plays the stored set, which closes the preview once the zoom-in
        // has finished.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPreviewAnimation();
            }
        });
        deleteButton = rootView.findViewById(R.id.button1);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation sits at the bottom of the screen and cannot be cancelled, so
                // only OK, which starts deleteSelected, or Cancel closes it.
                new AlertDialog.Builder(activity).setTitle(R.string.confirm_del_file).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.deleteSelected();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show().getWindow().setGravity(Gravity.BOTTOM);
            }
        });

        return rootView;
    }

    /**
     * The absolute path is used both to delete the file and to load the preview.
     */
    class ImageItem{
        String path;
        String fileName;
        /**
         * Follows the tile's checkbox; deleteSelected deletes the files of checked items.
         */
        boolean checked = false;

        ImageItem(File file){
            path = file.getAbsolutePath();
            fileName = file.getName();
        }
    }

    /**
     * Thumbnail tiles for the scanned images. checkedCount is a running tally from checkbox
     * changes, and each tile's tap opens the animated preview using sizes measured once.
     */
    class ImageAdapter extends ArrayAdapter{

        Activity activity;
        int spacing;
        /**
         * Side of each square tile, sized so two tiles and three gaps fill the screen width: (1080
         * - 3 × 18) / 2 = 513 px.
         */
        int itemSize;
        /**
         * -1 until the first preview; after that, the grid's top on screen, kept for later
         * previews.
         */
        int gridTop = -1;
        /**
         * Number of checked items counted when deleteSelected starts; it is the progress bar's
         * maximum.
         */
        int selectedCount;
        /**
         * Size of rootView, read together with gridTop on the first preview.
         */
        float containerWidth = -1, containerHeight = -1;
        int checkedCount = 0;
        // Set when the deletion progress dialog is cancelled; the worker then stops.
        volatile boolean cancelled;


        /**
         * Counts the checked items, then deletes their files on a worker thread. The Handler,
         * built on the calling UI thread, shows progress and removes each row whose file was
         * deleted.
         */
        public void deleteSelected(){
            selectedCount = 0;
            for (int i = getCount() - 1; i >= 0; i--) {
                if(((ImageItem)getItem(i)).checked) selectedCount++;
            }



            // -1 opens the progress dialog, -2 closes it, any other value is the index of a deleted item
            Handler handler = new Handler(){
                // Files deleted in this run; the -2 case subtracts it from selectedCount.
                int count = 0;

                @Override
                public void handleMessage(@NonNull Message msg) {
                    switch (msg.what){
                        case -1:
                            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
                            progressBar = dialogView.findViewById(R.id.numberbar1);
                            // The maximum is the number of checked items, so the bar fills when
                            // every one of them has been deleted.
                            progressBar.setMax(selectedCount);
                            progressBar.setPrefix(getString(R.string.tools_imageclear_deleting));
                            progressDialog = new AlertDialog.Builder(getActivity()).create();
                            progressDialog.setView(dialogView);
                            // Touches outside the dialog cannot close it. Only an explicit cancel
                            // reaches the listener below, which also stops the deletion and closes
                            // the activity.
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // Stops the worker at its next row; no -2 is queued after
                                        // this.
                                        cancelled = true;
                                        getActivity().finish();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            // A transparent window background leaves only the inflated layout
                            // visible.
                            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            progressDialog.show();
                            break;
                        case -2:
                            progressDialog.dismiss();
                            // The checked items whose file could not be deleted stay listed and
                            // checked.
                            checkedCount = selectedCount - count;
                            // Example: 4 checked and 3 deleted leave 1, so the label reads "(1/N)"
                            // with N the remaining rows.
                            deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount() + ")");
                            break;
                        default:
                            count++;
                            // msg.what is the index the worker found. Because the worker counts
                            // down, removing row i shifts only rows already handled, so lower
                            // indices still queued point at their own items.
                            ImageItem item = ((ImageItem)getItem(msg.what));
                            adapter.remove(item);
                            // The suffix reads like "3 / 4".
                            progressBar.setSuffix(count + " / " + selectedCount);
                            progressBar.setProgress(count);
                    }
                }
            };

            new Thread(){
                @Override
                public void run() {
                    super.run();

                    // -1 is queued first, so the dialog and bar exist before any index arrives.
                    handler.sendEmptyMessage(-1);
                    // Highest index first, with cancelled checked before each row.
                    for (int i = getCount() - 1; i >= 0 && !cancelled; i--) {
                        if(((ImageItem)getItem(i)).checked){
                            File file = new File(((ImageItem)getItem(i)).path);
                            // Only a deleted file is removed from the list.
                            if (file.delete()) handler.sendEmptyMessage(i);
                        }
                    }
                    // Queued last, so the dialog closes after every removal; it is skipped after a
                    // cancel, whose listener has already closed the dialog.
                    if (!cancelled) handler.sendEmptyMessage(-2);

                }
            }.start();

        }



        public ImageAdapter(@NonNull Activity context) {
            super(context, android.R.layout.simple_list_item_1);
            activity = context;
            spacing = activity.getResources().getDimensionPixelSize(R.dimen.size_6);
            itemSize = (FormatUtils.getScreenWidth(activity) - (spacing * 3)) / 2 ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated per call, so the listeners below belong only to this
            // position.
            View v = View.inflate(getContext(), R.layout.item_imageclear, null);
            v.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_buttonbar));

            ImageView imageView = v.findViewById(R.id.imageView);

            TextView textView = v.findViewById(R.id.textView);
            textView.setText(((ImageItem)getItem(position)).path);

            CheckBox checkBox = v.findViewById(R.id.checkbox);
            // The state is restored before the listener is attached, so redrawing a checked tile
            // does not count it again.
            checkBox.setChecked(((ImageItem)getItem(position)).checked);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((ImageItem)getItem(position)).checked = isChecked;
                    // Example: with 2 of 6 checked, checking another makes the label "(3/6)".
                    if(isChecked) checkedCount++;
                    else checkedCount--;
                    deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount() + ")");
                }
            });

            // Tapping the thumbnail decodes the image into previewImage and animates it from the
            // tile's place to full size.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    // Made visible before the animation, so the first frame already shows it at
                    // the tile's size.
                    previewImage.setVisibility(View.VISIBLE);

                    // Decoded no larger than the screen, so a big camera photo fits in memory and can be drawn.
                    String path = ((ImageItem)getItem(position)).path;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions into outWidth and outHeight,
                    // without decoding pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // Example: a 4000 × 3000 photo on a 1080 × 1920 screen gives max(1, max(3, 1))
                    // = 3. An 800 × 600 image gives 0, raised to 1, so it decodes at full size.
                    options.inSampleSize = Math.max(1, Math.max(options.outWidth / FormatUtils.getScreenWidth(getContext()), options.outHeight / FormatUtils.getScreenHeight(getContext())));
                    options.inJustDecodeBounds = false;
                    previewImage.setImageBitmap(BitmapFactory.decodeFile(path, options));

                    // Measured on the first preview only; later previews reuse these numbers.
                    if(gridTop == -1){
                        int[] location = new int[2];
                        gridView.getLocationOnScreen(location);
                        gridTop = location[1];
                        containerWidth = rootView.getWidth();
                        containerHeight = rootView.getHeight();
                    }

                    // Start scale that makes the full-size preview look tile-sized; for example, a
                    // 513 px tile in a 1080 × 1800 root gives 0.475 and 0.285.
                    float ratioX = itemSize / containerWidth;
                    float ratioY = itemSize / containerHeight;

                    ObjectAnimator animScaleX = ObjectAnimator.ofFloat(previewImage, "scaleX", ratioX, 1);
                    ObjectAnimator animScaleY = ObjectAnimator.ofFloat(previewImage, "scaleY", ratioY, 1);
                    System.out.println(ratioX + "    " + ratioY);

                    // 转换成全屏需要的数据
                    int[] location = new int[2];
                    vv.getLocationOnScreen(location);
                    // Offset of the tapped tile from a tile-sized box centered in a
                    // container-sized frame that starts at gridTop; the preview scales about its
                    // center, so this moves it onto the tile. Example: tile at (549, 600), gridTop
                    // 200, container 1080 × 1800, tile 513 give x = 549 - 283.5 = 265 and y = 600
                    // - (200 + 643.5) = -243.
                    location[1] = (int) (location[1] - (gridTop + (containerHeight - itemSize) / 2f));
                    location[0] = (int) (location[0] - ((containerWidth - itemSize) / 2f));
                    ObjectAnimator animX = ObjectAnimator.ofFloat(previewImage, "translationX", location[0], 0);
                    ObjectAnimator animY = ObjectAnimator.ofFloat(previewImage, "translationY", location[1], 0);

                    // 组合成组合动画一起执行
                    animatorSet = new AnimatorSet();
                    // All four animators run together for the same duration.
                    animatorSet.play(animX).with(animY).with(animScaleX).with(animScaleY);
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // 设置动画
                            ObjectAnimator animXR1 = ObjectAnimator.ofFloat(previewImage, "scaleX", 1, ratioX);
                            ObjectAnimator animYR1 = ObjectAnimator.ofFloat(previewImage, "scaleY", 1, ratioY);
                            ObjectAnimator reverseX = ObjectAnimator.ofFloat(previewImage, "translationX", 0, location[0]);
                            ObjectAnimator reverseY = ObjectAnimator.ofFloat(previewImage, "translationY", 0, location[1]);
                            // After the zoom-in ends, a new set is loaded with the reverse
                            // animations. The next start() then shrinks the preview back onto its
                            // thumbnail.
                            animatorSet = new AnimatorSet();
                            animatorSet.play(reverseX).with(reverseY).with(animXR1).with(animYR1);

                            animatorSet.setDuration(200);
                            // The new set has none of this listener, so the reverse run does not
                            // rebuild the set again. It only hides the preview when it ends.
                            animatorSet.removeAllListeners();
                            animatorSet.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // GONE marks the preview as closed for dismissPreview.
                                    previewImage.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            System.out.println(previewImage.getX() + "   " + previewImage.getY());
                        }
                    });

                    // 播放动画动画
                    animatorSet.setDuration(200);
                    animatorSet.start();


                }
            });

            // Each thumbnail is an itemSize square.
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            // The image is loaded through FormatUtils.loadImage with a file URI built from the
            // path.
            FormatUtils.loadImage(getContext(), "file:///" + ((ImageItem)getItem(position)).path, imageView);

            return v;
        }


    }

    /**
     * Image scanner that works directly on the fragment's fields: found files go to the adapter
     * through AddFileRunnable, progress and the dialog go through ScanHandler, and the end of the
     * scan closes the dialog on the UI thread.
     */
    class ImageScanner extends FileScanner {

        /**
         * Media store rows per percent; 0 when there are fewer than 100 rows, which turns progress
         * updates off.
         */
        int progressDivisor;

        String progressText = "";

        List<File> foundFiles = new ArrayList<>();

        /**
         * Bound to the looper of the thread that creates the scanner; from startScan in onStart
         * that is the main thread.
         */
        Handler handler = new ScanHandler();

        ImageScanner(Context context, int fileType) {
            super(context, fileType);
        }

        @Override
        public void onFileFound(File file) {
            // Files reported before onStart sets activity are dropped.
            if (activity != null) {
                activity.runOnUiThread(new AddFileRunnable(file));
            }
        }

        @Override
        public void onProgress(int cnt) {
            try {
                if (handler != null && progressDivisor > 0) {
                    // The raw count is shown as the bar's suffix.
                    progressBar.setSuffix(cnt + "");
                    // Example: with 25,000 media store rows the divisor is 250, and 5,000 scanned
                    // files give 20; values of 100 or more are held at 99.
                    int progress = cnt / progressDivisor;
                    if (progress >= 100) {
                        progress = 99;
                    }
                    handler.sendEmptyMessage(progress);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onScanStarted() {
            Uri uri = MediaStore.Files.getContentUri("external");
            // Runs on the scanner thread before the walk; only the row count is used.
            Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns._ID}, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            progressDivisor = count / 100;
            // -1 opens the dialog on the main thread.
            handler.sendEmptyMessage(-1);
        }

        @Override
        public void onScanFinished() {
            try {
                // Closes the dialog on the UI thread; an exception, for example from a null
                // getActivity() after detach, is ignored.
                getActivity().runOnUiThread(new DismissDialogRunnable());
            } catch (Exception e) {
            }
        }

        class AddFileRunnable implements Runnable {

            private final File file;

            AddFileRunnable(File file) {
                this.file = file;
            }

            @Override
            public void run() {
                // Files posted after a cancel are dropped, since running is already false.
                if (running) {
                    if (adapter != null && deleteButton != null) {
                        adapter.add(new ImageItem(file));
                        // The label restarts from zero checked, with the new total.
                        deleteButton.setText(getString(R.string.delete) + "(0/" + adapter.getCount() + ")");
                    }
                }
            }
        }

        // -1 opens the scan progress dialog, any other value is the progress percentage
        class ScanHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                int progress = msg.what;
                switch (progress) {
                    case -1:
                        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
                        progressBar = dialogView.findViewById(R.id.numberbar1);
                        // The suffix starts empty; onProgress later writes the scanned count into
                        // it.
                        progressBar.setSuffix(null);
                        progressText = getString(R.string.trash_scaning);
                        progressBar.setPrefix(progressText);
                        progressDialog = new AlertDialog.Builder(getActivity()).create();
                        progressDialog.setView(dialogView);
                        // Outside touches cannot close it; a cancel goes to
                        // DismissOnCancelListener.
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setOnCancelListener(new DismissOnCancelListener());
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        progressDialog.show();
                        break;
                    default:
                        // Values here run from 0 to 99, as sent by onProgress.
                        progressBar.setProgress(progress);
                        break;
                }
            }

            /**
             * Clearing running ends the walk, makes FileScanner discard its cache and stops
             * AddFileRunnable from adding rows; the activity is then finished.
             */
            class DismissOnCancelListener implements DialogInterface.OnCancelListener {

                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        running = false;
                        getActivity().finish();
                    } catch (Exception e) {
                    }
                }

            }

        }

        class DismissDialogRunnable implements Runnable {

            @Override
            public void run() {
                // Checked first, since a cancel may already have closed the dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }
    }


}
