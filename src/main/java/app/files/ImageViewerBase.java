/*
 * Declares item-click viewers with a nested image entry type and a shared default position of 0.
 */
package app.files;

import android.widget.AdapterView;

public abstract class ImageViewerBase implements AdapterView.OnItemClickListener {
    public static final int DEFAULT_POSITION;

    public abstract class ImageEntry {}

    static {
        DEFAULT_POSITION = 0;
    }
}
