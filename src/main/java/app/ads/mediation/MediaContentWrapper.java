/*
 * Package-private subclass of NativeAd.AdChoicesInfo constructed with a media content object.
 */
package app.ads.mediation;

import com.google.android.gms.ads.nativead.NativeAd;

final class MediaContentWrapper extends NativeAd.AdChoicesInfo {
    MediaContentWrapper(Object mediaContent) {
    }
}
