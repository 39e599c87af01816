/*
 * Read-only view of a native ad: its text fields, images, logo, media content, star rating, store,
 * response source and the wrapped ad object.
 */
package app.ads.mediation;

import java.util.List;

import client.ResponseSource;

public interface NativeAdDelegate {
    String getAdvertiser();

    String getBody();

    String getCallToAction();

    String getHeadline();

    List getImages();

    NativeImageSource getLogo();

    Object getMediaContent();

    List getRemoteItems();

    ResponseSource getResponseSource();

    double getStarRating();

    String getStore();

    Object getWrappedAd();
}
