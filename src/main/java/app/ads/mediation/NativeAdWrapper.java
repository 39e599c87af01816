/*
 * Turns a remote native-ad delegate into the public NativeAd shape. The constructor fetches
 * images, remote items, logo and media content, each in its own try, so one failure does not stop
 * the next. The results go into final fields. The string and rating getters call the delegate
 * every time and turn a RemoteException into a logged null, so callers get null both for absent
 * values and for failed calls.
 */
package app.ads.mediation;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import client.RemoteItem;
import client.RemoteItemStub;
import client.RemoteItemWrapper;
import client.ResponseSource;
import logging.AdLog;
import responses.ResponseDetails;

/**
 * Adapts a NativeAdDelegate to the NativeAd base class. Images, remote items, logo and media content
 * are fetched once in the constructor; the other getters query the delegate on every call.
 */
public final class NativeAdWrapper extends com.google.android.gms.ads.nativead.NativeAd {
    /**
     * Holds NativeImage objects built from the delegate's image binders; stays empty when the list
     * is null or the call fails.
     */
    private final List images = new ArrayList<>();
    /**
     * Holds RemoteItemWrapper objects, filled the same way as images.
     */
    private final List remoteItems = new ArrayList<>();
    private final NativeAdDelegate delegate;
    /**
     * Null when the delegate has no logo or the fetch failed; getIcon returns this field.
     */
    private final NativeImage logo;
    private final com.google.android.gms.ads.nativead.NativeAd.AdChoicesInfo mediaContent;

    public NativeAdWrapper(NativeAdDelegate nativeAdDelegate) {
        super();
        this.delegate = nativeAdDelegate;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // If this call throws, images stays empty; if iteration throws partway, the images
            // already added are kept.
            List imageList = nativeAdDelegate.getImages();
            if(imageList != null) {
                Iterator iterator = imageList.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    // An entry that is not an IBinder, or that asInterface maps to null, is
                    // skipped instead of failing the whole list.
                    NativeImageSource image = item instanceof IBinder ? NativeImageSourceStub.asInterface((IBinder)item) : null;
                    if(image == null) {
                        continue;
                    }

                    this.images.add(new NativeImage(image));
                }
            }
        }
        catch(RemoteException e) {
            AdLog.e("", e);
        }

        try {
            if (false) {
                throw (RemoteException) null;
            }
            // Runs even when the image fetch failed, because it has its own try.
            List itemList = this.delegate.getRemoteItems();
            if(itemList != null) {
                Iterator iterator = itemList.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    Object item = iterator.next();
                    RemoteItem remoteItem = item instanceof IBinder ? RemoteItemStub.asInterface((IBinder)item) : null;
                    if(remoteItem == null) {
                        continue;
                    }

                    this.remoteItems.add(new RemoteItemWrapper(remoteItem));
                }
            }
        }
        catch(RemoteException e) {
            AdLog.e("", e);
        }

        // Kept in a local so the final field is assigned exactly once, after the try, whether or
        // not the call succeeded.
        NativeImage logoImage = null;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            NativeImageSource logoSource = this.delegate.getLogo();
            if(logoSource != null) {
                logoImage = new NativeImage(logoSource);
            }
        }
        catch(RemoteException e) {
            AdLog.e("", e);
        }

        this.logo = logoImage;
        com.google.android.gms.ads.nativead.NativeAd.AdChoicesInfo content = null;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // getMediaContent is called twice, once for the null check and once for the value, so
            // the delegate is queried twice.
            if(this.delegate.getMediaContent() != null) {
                content = new MediaContentWrapper(this.delegate.getMediaContent());
            }
        }
        catch(RemoteException e) {
            AdLog.e("", e);
        }

        this.mediaContent = content;
    }

    @Override
    public final String getAdvertiser() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // Queried on every call; a RemoteException is logged and becomes null, the same
            // pattern the other text getters below follow.
            return this.delegate.getAdvertiser();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }

    @Override
    public final String getBody() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            return this.delegate.getBody();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }

    @Override
    public final String getCallToAction() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            return this.delegate.getCallToAction();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }

    @Override
    public final String getHeadline() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            return this.delegate.getHeadline();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }

    @Override
    public final com.google.android.gms.ads.nativead.NativeAd.Image getIcon() {
        // Returns the logo fetched in the constructor, with no new call to the delegate.
        return this.logo;
    }

    @Override
    public final ResponseDetails getResponseInfo() {
        ResponseSource source;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // If the call fails, source falls back to null, and that null is still passed to
            // ResponseDetails.from.
            source = this.delegate.getResponseSource();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            source = null;
        }

        return ResponseDetails.from(source);
    }

    @Override
    public final Double getStarRating() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            double starRating = this.delegate.getStarRating();
            // -1 marks a missing rating: a delegate value of 4.5 comes back as 4.5, while -1 comes
            // back as null.
            if(starRating == -1) {
                return null;
            }

            return starRating;
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }

    @Override
    public final String getStore() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            return this.delegate.getStore();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }

    @Override
    protected final Object getWrappedAd() {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // Null when the remote call fails.
            return this.delegate.getWrappedAd();
        }
        catch(RemoteException e) {
            AdLog.e("", e);
            return null;
        }
    }
}
