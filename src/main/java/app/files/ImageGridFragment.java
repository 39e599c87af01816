/*
 * Shows images in a grid above a button bar and releases the shared ImageStore when destroyed. The
 * button posts message 2, which shows a blocking progress dialog and runs the adapter's
 * removeChecked on a worker thread; the worker then posts message 1 and cancels the dialog.
 * onResume also posts message 1. Each grid cell's view comes from its ImageItemView.
 */
package app.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.images.ImageStore;
import com.androidassistant.free.R;
import com.tools.tools.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageGridFragment extends Fragment {
    private LayoutInflater inflater;
    ImageAdapter adapter;
    GridView gridView;
    LinearLayout rootLayout;
    /**
     * Messages sent to this Handler run on the thread that created the fragment, since it is built
     * without a Looper argument.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ImageGridFragment.getSelectedEntry(ImageGridFragment.this);
                    throw null;
                case 2:
                    final ProgressDialog progressDialog = new ProgressDialog(ImageGridFragment.this.getActivity());
                    progressDialog.setMessage(ImageGridFragment.this.getString(R.string.wait));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    // The non-cancelable dialog keeps the screen blocked until the worker cancels
                    // it after removeChecked returns.
                    progressDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            ImageGridFragment.this.adapter.removeChecked();
                            // Sent rather than called directly, so case 1 runs on the handler's
                            // thread, not on this worker.
                            ImageGridFragment.this.handler.sendEmptyMessage(1);
                            progressDialog.cancel();
                        }
                    }).start();
                    return;
                default:
                    return;
            }
        }
    };

    static ImageViewerBase.ImageEntry getSelectedEntry(ImageGridFragment fragment) {
        // Returns null for every fragment.
        return null;
    }

    public void onResume() {
        super.onResume();
        // Each return to the foreground posts message 1.
        this.handler.sendEmptyMessage(1);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int index = ImageViewerBase.DEFAULT_POSITION;
        throw null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.rootLayout = (LinearLayout)this.inflater.inflate(R.layout.fr_image_grid, container, false);
        this.rootLayout.setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_item_background));
        this.gridView = (GridView)this.rootLayout.findViewById(R.id.grid);
        this.adapter = new ImageAdapter(getActivity());
        this.gridView.setAdapter(this.adapter);
        this.rootLayout.findViewById(R.id.buttonBar).setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_buttonbar));
        this.rootLayout.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageGridFragment.this.handler.sendEmptyMessage(2);
            }
        });
        return this.rootLayout;
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases the process-wide ImageStore instance when the fragment is destroyed, not when
        // it is paused.
        ImageStore.getInstance().release();
    }

    abstract class ImageItemView {
        public abstract View createView(int position);

        /**
         * Selection flag that removeChecked reads for each item.
         */
        boolean checked;
    }

    class ImageAdapter extends ArrayAdapter {
        List items = new ArrayList();

        protected ImageAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        public void removeChecked() {
            // Checks positions from the last down to 0 and reads each item's checked flag.
            for(int i = this.getCount() - 1; i >= 0; --i) {
                if(((ImageItemView)this.getItem(i)).checked) {
                    ImageGridFragment.getSelectedEntry(ImageGridFragment.this);
                    throw null;
                }
            }

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored; the item builds a new view for its position.
            return ((ImageItemView)this.getItem(position)).createView(position);
        }
    }
}
