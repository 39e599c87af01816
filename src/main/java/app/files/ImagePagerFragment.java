/*
 * Hosts a ViewPager above a button bar, with a Handler that acts on message codes. The button
 * queues message 2, which shows a non-cancelable progress dialog, captures the pager's current
 * page and starts a worker thread with it. The page position passed in the fragment arguments is
 * read when the activity is created.
 */
package app.files;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidassistant.free.R;
import com.tools.tools.ThemeUtils;

public class ImagePagerFragment extends Fragment {
    ViewPager pager;
    LinearLayout rootLayout;
    int position;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    throw null;
                case 2:
                    final ProgressDialog progressDialog = new ProgressDialog(ImagePagerFragment.this.getActivity());
                    progressDialog.setMessage(ImagePagerFragment.this.getString(R.string.wait));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Read on the handler's thread before the worker starts, so the worker gets
                    // the page shown when the message was handled even if the user swipes on.
                    final int index = ImagePagerFragment.this.pager.getCurrentItem();
                    new Thread(new Runnable() {
                        public void run() {
                            throw null;
                        }
                    }).start();
                    return;
                default:
                    return;
            }
        }
    };
    private LayoutInflater inflater;

    public void onPause() {
        // Only calls through to the superclass.
        super.onPause();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads "position" from the fragment arguments; Bundle.getInt gives 0 when the key is
        // absent.
        this.position = getArguments().getInt("position");
        int index = ImageViewerBase.DEFAULT_POSITION;
        throw null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.rootLayout = (LinearLayout)this.inflater.inflate(R.layout.fr_image_pager, container, false);
        this.rootLayout.setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_background));
        this.pager = (ViewPager)this.rootLayout.findViewById(R.id.pager);
        this.rootLayout.findViewById(R.id.buttonBar).setBackgroundColor(ThemeUtils.getAttrColor(getActivity(), R.attr.color_buttonbar));
        this.rootLayout.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // obtainMessage takes a Message from the shared pool, bound to this handler;
                // sendMessage queues it, so case 2 runs on a later pass of the handler's looper.
                Message msg = ImagePagerFragment.this.handler.obtainMessage();
                msg.what = 2;
                ImagePagerFragment.this.handler.sendMessage(msg);
            }
        });
        return this.rootLayout;
    }
}
