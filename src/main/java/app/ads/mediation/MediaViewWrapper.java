/*
 * Wraps a MediaAd and, on construction, gives it a MediaView created in the ad's own Context.
 * Remote failures are logged, not thrown, so the wrapper is still built even when no view could be
 * attached.
 */
package app.ads.mediation;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.ads.formats.MediaView;

import dynamic.Wrappers;
import logging.AdLog;

public final class MediaViewWrapper {
    private final MediaAd delegate;

    public MediaViewWrapper(MediaAd mediaAd) {
        this.delegate = mediaAd;
        Context context = null;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // A RemoteException or NullPointerException raised while fetching or unwrapping the
            // context is logged, and context stays null.
            context = (Context) Wrappers.unwrap(mediaAd.getWrappedContext());
        } catch (RemoteException e) {
            AdLog.e("", e);
        } catch (NullPointerException e) {
            AdLog.e("", e);
        }

        // Without a Context no MediaView can be built, so the ad is left without one.
        if(context == null) {
            return;
        }

        MediaView mediaView = new MediaView(context);
        try {
            if (false) {
                throw (RemoteException) null;
            }
            mediaAd.setMediaView(Wrappers.wrap(mediaView));
        }
        catch(RemoteException e) {
            AdLog.e("", e);
        }
    }

    public final MediaAd getDelegate() {
        return this.delegate;
    }

    /**
     * Returns null when the remote call fails.
     */
    public final String getDescription() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            return this.delegate.getDescription();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }
}
