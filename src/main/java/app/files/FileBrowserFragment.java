/*
 * Shows a grid of files, each labelled with its escaped path and a colored size, inside a layout
 * that switches between a progress area and the grid. A Handler drives the screen by message code:
 * 0 shows progress, 1 shows the grid filled from the files list or closes the activity when that
 * list is empty, and 2 shows a blocking progress dialog and starts a worker thread for the
 * FileItem in the message. Each FileItem builds its own row view. Tapping the row hands regular
 * files to ApkInstaller, and the second icon opens a confirm dialog whose yes button feeds message
 * 2 to the handler.
 */
package app.files;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.battery.IconLoader;
import com.androidassistant.free.R;
import com.tools.tools.ApkInstaller;
import com.tools.tools.FormatUtils;
import com.tools.tools.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends Fragment {
    FileAdapter adapter;
    GridView gridView;
    LinearLayout progressContainer;
    LayoutInflater inflater;
    LinearLayout rootLayout;
    Resources resources;
    /**
     * Pixel size of the size_180 dimension, read once in onCreateView.
     */
    int size;
    PackageManager pkgManager;
    /**
     * Raw list of File objects that message 1 copies into the adapter; an empty list makes message
     * 1 close the activity.
     */
    List files = new ArrayList();

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The Handler is built without a Looper argument, so queued messages run on the thread
            // that created the fragment.
            switch (msg.what) {
                case 0:
                    FileBrowserFragment.this.progressContainer.setVisibility(View.VISIBLE);
                    FileBrowserFragment.this.gridView.setVisibility(View.GONE);
                    break;
                case 1:
                    // An empty list ends the hosting activity rather than leaving an empty grid on
                    // screen.
                    if (FileBrowserFragment.this.files.size() == 0) {
                        FileBrowserFragment.this.getActivity().finish();
                        return;
                    }
                    FileBrowserFragment.this.progressContainer.setVisibility(View.GONE);
                    FileBrowserFragment.this.gridView.setVisibility(View.VISIBLE);
                    FileBrowserFragment.this.adapter.setFiles(FileBrowserFragment.this.files);
                    return;
                case 2:
                    final ProgressDialog progressDialog = new ProgressDialog(FileBrowserFragment.this.getActivity());
                    progressDialog.setMessage(FileBrowserFragment.this.getString(R.string.wait));
                    progressDialog.setIndeterminate(false);
                    // Not cancelable, so back presses or outside taps cannot dismiss it while the
                    // worker thread runs.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            File f = ((FileItem)msg.obj).file;
                            throw null;
                        }
                    }).start();
                    break;
            }
        }
    };

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adapter = new FileAdapter(getActivity());
        this.gridView.setAdapter(this.adapter);
        int index = ImageViewerBase.DEFAULT_POSITION;
        throw null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.resources = getResources();
        this.size = this.resources.getDimensionPixelSize(R.dimen.size_180);
        this.pkgManager = getActivity().getPackageManager();
        this.rootLayout = (LinearLayout)this.inflater.inflate(R.layout.systemcleaner_filebrowser_dialog, container, false);
        this.rootLayout.setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_background));
        this.progressContainer = (LinearLayout)this.rootLayout.findViewById(R.id.progressBar);
        this.gridView = (GridView)this.rootLayout.findViewById(R.id.gridView1);
        // Columns are the screen width divided by 350, and never fewer than 1: a 1080-pixel screen
        // gives 1080 / 350 = 3 columns, and a 300-pixel one gives 0, which is raised to 1.
        int fittingColumns = FormatUtils.getScreenWidth(getActivity()) / 350;
        int columns = fittingColumns < 1 ? 1 : fittingColumns;
        this.gridView.setNumColumns(columns);
        return this.rootLayout;
    }

    class FileAdapter extends ArrayAdapter {
        protected FileAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        public void setFiles(List files) {
            // Clearing first makes each call replace the contents instead of appending to the
            // previous set.
            FileAdapter.this.clear();

            // Walks the list from its end, so the grid shows it reversed: files [a, b, c] appear
            // as c, b, a.
            for(int i = files.size() - 1; i >= 0; --i) {
                FileAdapter.this.add(FileBrowserFragment.this.new FileItem((File)files.get(i)));
            }

            FileAdapter.this.notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a fresh row through
            // FileItem.createView.
            return ((FileBrowserFragment.FileItem)this.getItem(position)).createView();
        }
    }

    public class FileItem {
        java.io.File file;
        String label;

        public FileItem(java.io.File file) {
            this.file = file;
            // The path is HTML-escaped because Html.fromHtml later parses the whole label, so a
            // path containing & or < shows as text; a path a&b.apk becomes a&amp;b.apk, followed
            // by the formatted size in parentheses inside a colored font tag.
            this.label = TextUtils.htmlEncode(file.getAbsolutePath()) + String.format("<font color=\"#32acd5\">(%s)</font>", FormatUtils.formatSize(file.length()));
        }

        public View createView() {
            View view = FileBrowserFragment.this.inflater.inflate(R.layout.item_111, null);
            ImageView iv = (ImageView)view.findViewById(R.id.imageView1);
            view.setBackgroundColor(ThemeUtils.getAttrColor(FileBrowserFragment.this.getActivity(), R.attr.color_item_background));
            // Icon loading goes to the shared IconLoader with the activity, package manager and
            // resources cached by the fragment.
            IconLoader.INSTANCE.load(FileBrowserFragment.this.getActivity(), FileBrowserFragment.this.pkgManager, FileBrowserFragment.this.resources, this.file, iv);
            TextView textView = (TextView)view.findViewById(R.id.textView1);
            textView.setText(Html.fromHtml(this.label));
            ((LinearLayout)view.findViewById(R.id.linearLayout1)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Directories are ignored on tap; only regular files are passed by path to the
                    // installer.
                    if (FileItem.this.file.isFile())
                        ApkInstaller.INSTANCE.install(FileBrowserFragment.this.getActivity(), FileItem.this.file.getPath());
                }
            });
            ((ImageView)view.findViewById(R.id.imageView2)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(FileBrowserFragment.this.getActivity())
                            .setTitle(R.string.filemanager_delecttip)
                            .setMessage(FileItem.this.file.getAbsolutePath())
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Message message = new Message();
                                    FileItem item = FileItem.this;
                                    message.obj = item;
                                    message.what = 2;
                                    // handleMessage is called directly instead of sending the
                                    // message, so case 2 runs at once on the thread handling the
                                    // dialog click, with this item as msg.obj.
                                    item.getFragment().handler.handleMessage(message);
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // The negative button has no action beyond the dialog closing
                                // itself.
                                public void onClick(DialogInterface dialog, int which) {}
                            }).show();
                }
            });
            return view;
        }

        final FileBrowserFragment getFragment() {
            return FileBrowserFragment.this;
        }
    }
}
