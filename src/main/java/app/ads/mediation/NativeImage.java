/*
 * Package-private subclass of NativeAd.Image constructed from a NativeImageSource.
 */
package app.ads.mediation;

import com.google.android.gms.ads.nativead.NativeAd;

final class NativeImage extends NativeAd.Image {
    NativeImage(NativeImageSource source) {
    }
}
