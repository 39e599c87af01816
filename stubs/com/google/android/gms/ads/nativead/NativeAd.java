// Stand-in for the Google Mobile Ads SDK (not available here): a native ad with no content. The
// stand-in serves none, except the one a test asks for (AdLoader.serveOneForTest).
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.ResponseInfo;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
    }

    public abstract static class AdChoicesInfo {
    }

    public String getAdvertiser() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String getHeadline() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public Double getStarRating() {
        return null;
    }

    public String getStore() {
        return null;
    }

    /** The SDK-internal ad object behind this one (not public SDK API). */
    protected Object getWrappedAd() {
        return null;
    }
}
