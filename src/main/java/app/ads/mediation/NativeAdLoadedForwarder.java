/*
 * Bridges the binder native-ad-loaded callback to the public listener. Each delegate received is
 * wrapped in a new NativeAdWrapper, whose constructor makes the remote fetches, and is then handed
 * to the stored listener on the same thread.
 */
package app.ads.mediation;

public final class NativeAdLoadedForwarder extends NativeAdLoadedListenerStub {

    private final com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener listener;

    public NativeAdLoadedForwarder(com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener) {
        this.listener = nativeAdLoadedListener;
    }

    @Override
    public final void onNativeAdLoaded(NativeAdDelegate nativeAdDelegate) {
        NativeAdWrapper nativeAd = new NativeAdWrapper(nativeAdDelegate);
        this.listener.onNativeAdLoaded(nativeAd);
    }
}
