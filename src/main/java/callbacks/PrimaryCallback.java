package callbacks;

import app.ads.mediation.MediaViewWrapper;

public interface PrimaryCallback {
    void onLoaded(MediaViewWrapper mediaViewWrapper);
}
