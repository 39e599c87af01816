/*
 * Abstract callback whose subclasses receive a NativeAdDelegate in onNativeAdLoaded.
 */
package app.ads.mediation;

public abstract class NativeAdLoadedListenerStub {
    public abstract void onNativeAdLoaded(NativeAdDelegate nativeAdDelegate);
}
