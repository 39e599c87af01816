/*
 * Drives the video cleanup screen. onCreateView inflates the layout and wires the delete button
 * and the player overlay. onStart then builds the adapter once and, when storage access is already
 * granted, starts a VideoScanTask whose helpers feed found files into that adapter. The adapter
 * holds the checked count, the deletion worker and the thumbnail tap that opens the player with an
 * animation. The package's scan helpers read and write this fragment's progressDialog,
 * progressBar, adapter and deleteButton, and onStart depends on onCreateView having set rootView.
 */
package app.imageclear;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.androidassistant.free.R;
import com.tools.tools.ApkFileHelper;
import com.tools.tools.FormatUtils;
import com.tools.tools.ThemeUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the video files found by VideoScanTask in a two-column grid. It deletes the checked ones after
 * confirmation and plays a tapped one in an overlay that grows out of its thumbnail.
 */
public class VideoClearFragment extends Fragment {
    /**
     * The root of the inflated layout; onStart looks up its views and the tap animation reads its
     * width and height.
     */
    public View rootView;
    /**
     * Set in onStart; it is the context for the adapter and for the delete confirmation dialog.
     */
    public Activity activity;
    public VideoListAdapter adapter;
    /**
     * Shared by the scan and the deletion, each of which builds its own dialog here; dismiss and
     * cancel act on whichever dialog was built last.
     */
    AlertDialog progressDialog;
    GridView gridView;
    ViewPager viewPager;
    /**
     * Holds the next animation to play. Once an opening animation ends, it is replaced by the
     * closing one, which playTransition starts.
     */
    AnimatorSet animatorSet;
    /**
     * The overlay that holds the video view; dismissVideoPlayer reads its visibility to tell
     * whether a video is shown.
     */
    LinearLayout playerLayout;
    VideoView videoView;
    Button deleteButton;
    /**
     * The bar inside the most recently built progress dialog; scan percentages and deletion counts
     * both write to it.
     */
    NumberProgressBar progressBar;
    boolean scanStarted;

    @Override
    public void onStart() {
        super.onStart();
        // Once a scan has started, a later start keeps its list, its checks and a scan still running.
        if (scanStarted) return;
        activity = getActivity();
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        adapter = new VideoListAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setScrollingCacheEnabled(false);
        // When access is not yet granted, no scan starts and scanStarted stays false, so the next
        // onStart checks again.
        if (checkStoragePermission(getActivity(), 150))
            startScan();
    }

    /**
     * Returns true as soon as one listed permission is not granted; an empty list gives false.
     */
    public boolean hasMissingPermission(Activity activity, List<String> permissions) {
        boolean result = false;
        for (int i = 0; i < permissions.size(); i++) {
            int status = activity.checkSelfPermission(permissions.get(i));
            if (status != PackageManager.PERMISSION_GRANTED) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Sets scanStarted before launching, so onStart returns early on every later call.
     */
    public void startScan() {
        scanStarted = true;
        VideoScanTask scanTask = new VideoScanTask(this,
                getActivity(), 1);
        scanTask.start();
    }

    /**
     * Returns true when the scan can start now, and false after it has sent a request. On Android
     * 11 and later it needs all-files access: if that is missing, it opens the settings page for
     * this package. If that intent cannot be started, it falls back to checking the runtime read
     * and write permissions. Below Android 11 it requests those runtime permissions whenever one
     * is missing. Every request uses the given request code.
     */
    public boolean checkStoragePermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    // The fragment's own startActivityForResult is used, so the result arrives in
                    // onActivityResult below.
                    startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    List<String> permissions = Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (hasMissingPermission(activity, permissions)) {
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                    } else {
                        return true;
                    }
                }
                return false;
            }
        } else {
            List<String> permissions = Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasMissingPermission(activity, permissions)) {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every activity result, including the all-files settings request, goes to
            // ApkFileHelper; any exception it throws is ignored.
            ApkFileHelper.handleActivityResult(getActivity(), requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        rootView = inflater.inflate(
                R.layout.imageclear_main, container, false);
        rootView.setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_background));
        rootView.findViewById(R.id.linearLayout).setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_buttonbar));
        playerLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);

        // Plays animatorSet, which after a finished opening animation is the shrinking one that
        // hides the overlay.
        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTransition();
            }
        });
        deleteButton = (Button) rootView.findViewById(R.id.button1);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs confirmation. With setCancelable(false) only OK or Cancel closes
                // the dialog, and only OK starts deleteSelected.
                AlertDialog dialog = new AlertDialog.Builder(VideoClearFragment.this.activity).setTitle(R.string.confirm_del_file).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.deleteSelected();
                            }
                        }
                ).setNegativeButton(
                        android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                ).setCancelable(false).show();
                // Set after show(), on the created dialog's window, so the dialog sits at the
                // bottom of the screen.
                dialog.getWindow().setGravity(Gravity.BOTTOM);
            }
        });
        return rootView;
    }

    /**
     * Returns true and starts the closing animation when the overlay is visible, so the caller
     * knows the event was used; returns false when no video is shown.
     */
    public boolean dismissVideoPlayer() {
        if (playerLayout.getVisibility() != View.GONE) {
            playTransition();
            return true;
        }
        return false;
    }

    /**
     * Starts whatever animatorSet currently holds; before the first thumbnail tap it is null and
     * nothing happens.
     */
    public void playTransition() {
        System.out.println(animatorSet != null);
        if (animatorSet != null)
            animatorSet.start();
    }

    /**
     * One listed file. Its absolute path is what gets shown, played and deleted, and selected
     * mirrors its checkbox and decides whether deleteSelected removes it.
     */
    class VideoItem {
        boolean selected = false;
        String path;
        String name;

        VideoItem(File f) {
            path = f.getAbsolutePath();
            name = f.getName();
        }
    }

    /**
     * Holds VideoItem objects. getView inflates item_videoclear itself rather than using the base
     * layout passed to super.
     */
    class VideoListAdapter extends ArrayAdapter {
        Activity activity;
        /**
         * The gap in pixels between and beside the two grid columns.
         */
        int spacing;
        /**
         * Measured on the first thumbnail tap and reused afterwards; -1 means not measured yet.
         */
        int gridTop = -1;
        float gridWidth = -1;
        float gridHeight = -1;
        /**
         * The number of checked items shown on the delete button. Checkbox listeners change it by
         * one, and the end of a deletion recomputes it.
         */
        int checkedCount = 0;
        int columnWidth;
        /**
         * Created with the adapter on the UI thread; it delays showing the media controller after
         * playback starts.
         */
        Handler handler = new Handler();
        /**
         * The checked count at the start of the latest deletion; the progress bar's maximum and
         * suffix use it.
         */
        int selectedCount;
        // Set when the deletion progress dialog is cancelled; the worker then stops.
        volatile boolean cancelled;

        public VideoListAdapter(Activity context) {
            super(context, android.R.layout.simple_list_item_1);
            activity = context;
            spacing = activity.getResources().getDimensionPixelSize(R.dimen.size_6);
            // Two square columns with three gaps of spacing. A 1080 px screen with spacing 24
            // gives (1080 - 72) / 2 = 504.
            columnWidth = (FormatUtils.getScreenWidth(activity) - spacing * 3) / 2;
        }

        /**
         * Counts the checked items first so the progress bar knows its maximum. Files are then
         * deleted on a worker thread. The index of each deleted file goes to a handler bound to
         * the calling thread, which removes the item from the adapter.
         */
        public void deleteSelected() {
            // Counted on the UI thread before the worker starts, so the total stays fixed while
            // items are removed.
            selectedCount = 0;
            for (int idx = getCount() - 1; idx >= 0; idx--) {
                if (((VideoItem) getItem(idx)).selected) {
                    selectedCount++;
                }
            }
            // -1 opens the progress dialog, -2 closes it, any other value is the position of a deleted item
            Handler h = new Handler() {
                // Files deleted so far in this run; case -2 subtracts it from selectedCount.
                int count = 0;

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case -2:
                            progressDialog.dismiss();
                            // The checked items whose file could not be deleted stay listed and
                            // checked.
                            checkedCount = selectedCount - count;
                            deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount() + ")");
                            break;
                        case -1:
                            View v = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
                            progressBar = (NumberProgressBar) v.findViewById(R.id.numberbar1);
                            // The maximum is the checked count, so the bar fills only when every
                            // checked file was deleted.
                            progressBar.setMax(selectedCount);
                            progressBar.setPrefix(VideoClearFragment.this.getString(R.string.tools_imageclear_deleting));
                            progressDialog = new AlertDialog.Builder(getActivity()).create();
                            progressDialog.setView(v);
                            progressDialog.setCanceledOnTouchOutside(false);
                            // Only Back can cancel, since outside touches are ignored. Cancelling
                            // closes the dialog, stops the deletion and finishes the activity.
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        cancelled = true;
                                        getActivity().finish();
                                    } catch (Exception e) {
                                    }

                                }
                            });
                            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            progressDialog.show();
                            break;
                        default:
                            count++;
                            // Positions arrive in descending order because the worker walks from
                            // the end, so each removal leaves the lower positions still to come
                            // unchanged.
                            adapter.remove((VideoItem) (getItem(msg.what)));
                            // With 5 files checked and 3 deleted so far, the suffix reads 3 / 5.
                            progressBar.setSuffix(count + " / " + selectedCount);
                            progressBar.setProgress(count);
                            break;
                    }
                }
            };
            // Only the file deletion runs off the UI thread; every list and dialog change goes
            // through h.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Queued before any position, so the dialog and its bar exist when the first
                    // removal updates them.
                    h.sendEmptyMessage(-1);
                    // Checks cancelled between files; files already deleted stay deleted.
                    for (int idx = getCount() - 1; idx >= 0 && !cancelled; idx--) {
                        if (((VideoItem) getItem(idx)).selected) {
                            // The index is reported only when delete() succeeded.
                            if (new File(((VideoItem) getItem(idx)).path).delete())
                                h.sendEmptyMessage(idx);
                        }
                    }

                    // No -2 after a cancel, because the cancel listener has already closed the
                    // dialog and finished the activity.
                    if (!cancelled)
                        h.sendEmptyMessage(-2);
                }
            }.start();
        }

        /**
         * Inflates a new item view on each call without using convertView. It then wires the
         * checkbox, the tap-to-play animation and the thumbnail for the item at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = View.inflate(getContext(), R.layout.item_videoclear, null);
            v.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_buttonbar));
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
            TextView textView = (TextView) v.findViewById(R.id.textView);
            textView.setText(((VideoItem) getItem(position)).path);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            // The stored state is applied before the listener is attached, so restoring it leaves
            // checkedCount unchanged.
            checkBox.setChecked(((VideoItem) getItem(position)).selected);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((VideoItem) getItem(position)).selected = isChecked;
                    if (isChecked) {
                        checkedCount++;
                    } else {
                        checkedCount--;
                    }
                    // Shows checked over total after the label, for example (2/10) when two of ten
                    // items are checked.
                    deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount() + ")");
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The overlay is shown and playback starts at once, while the animation below
                    // grows the view from the thumbnail.
                    playerLayout.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(((VideoItem) getItem(position)).path);
                    final MediaController mediaController = new MediaController(activity);
                    mediaController.setVisibility(View.VISIBLE);
                    videoView.setMediaController(mediaController);
                    videoView.requestFocus();
                    videoView.start();
                    // After 100 ms the controller is shown with timeout 0, which keeps it up until
                    // hide() is called when the overlay closes.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mediaController.show(0);
                        }
                    }, 100);
                    // The grid's top and the root's size are measured on the first tap only; later
                    // taps reuse the stored values.
                    if (gridTop == -1) {
                        int[] location = new int[2];
                        gridView.getLocationOnScreen(location);
                        gridTop = location[1];
                        gridWidth = rootView.getWidth();
                        gridHeight = rootView.getHeight();
                    }

                    // The player starts at thumbnail size and grows to full size. With columnWidth
                    // 504 and a 1080 x 1920 root, scaleX is 0.467 and scaleY is 0.2625.
                    float scaleX = columnWidth / gridWidth;
                    float scaleY = columnWidth / gridHeight;


                    ObjectAnimator sxa = ObjectAnimator.ofFloat(videoView, "scaleX", scaleX, 1);
                    ObjectAnimator sya = ObjectAnimator.ofFloat(videoView, "scaleY", scaleY, 1);
                    System.out.println(scaleX + "    " + scaleY);

                    // offset of the tapped thumbnail from the centred player
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    // The compound assignments truncate the float offsets back to int. With
                    // gridTop 200, height 1920 and column 504, a thumbnail at y 700 gives 700 -
                    // (200 + 708) = -208. In the same way, a thumbnail at x 552 on a 1080 wide
                    // root gives 552 - 288 = 264.
                    location[1] -= (gridTop + (gridHeight - columnWidth) / 2);
                    location[0] -= (gridWidth - columnWidth) / 2;
                    ObjectAnimator txa = ObjectAnimator.ofFloat(videoView, "translationX", location[0], 0);
                    ObjectAnimator tya = ObjectAnimator.ofFloat(videoView, "translationY", location[1], 0);

                    animatorSet = new AnimatorSet();

                    // All four animators run together, for the 200 ms set below.
                    animatorSet.play(txa).with(tya).with(sxa).with(sya);
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // prepare the reverse animation that shrinks the player back to the thumbnail
                            ObjectAnimator sxa2 = ObjectAnimator.ofFloat(videoView, "scaleX", 1, scaleX);
                            ObjectAnimator sya2 = ObjectAnimator.ofFloat(videoView, "scaleY", 1, scaleY);
                            // Reuses the scales and offsets computed at the tap, so the view
                            // shrinks back onto the same thumbnail.
                            ObjectAnimator txa2 = ObjectAnimator.ofFloat(videoView, "translationX", 0, location[0]);
                            ObjectAnimator tya2 = ObjectAnimator.ofFloat(videoView, "translationY", 0, location[1]);
                            // A new set, so the opening animators do not run again beside
                            // the closing ones.
                            animatorSet = new AnimatorSet();
                            animatorSet.play(txa2).with(tya2).with(sxa2).with(sya2);
                            animatorSet.setDuration(200);
                            // The new set carries no opening listener that could rebuild it at the
                            // end of the closing animation. Its listener hides the overlay instead.
                            animatorSet.removeAllListeners();
                            animatorSet.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    playerLayout.setVisibility(View.GONE);
                                    // Playback is stopped and the controller hidden, also when the
                                    // video was paused or has ended.
                                    videoView.stopPlayback();
                                    mediaController.hide();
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
                            System.out.println(videoView.getX() + "   " + videoView.getY());
                        }
                    });
                    animatorSet.setDuration(200);
                    animatorSet.start();
                }
            });
            // A square cell columnWidth pixels on each side, which matches the size the tap
            // animation starts from.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
            imageView.setLayoutParams(lp);
            // Loads the thumbnail from the item's file path into the sized image view.
            FormatUtils.loadImage(getContext(), "file:///" + ((VideoItem) getItem(position)).path, imageView);
            return v;
        }

    }
}
