/*
 * Binder listener that, when an ad loads, wraps the MediaAd through its owning AdLoaderFactory and
 * passes the wrapper to the factory's primary callback; the OwnerTag argument is not stored.
 */
package app.ads.mediation;

import callbacks.PrimaryCallback;

final class ReadyListener extends AdLoadedListenerStub {
    final AdLoaderFactory owner;

    ReadyListener(AdLoaderFactory adLoaderFactory, OwnerTag tag) {
        super();
        this.owner = adLoaderFactory;
    }

    @Override
    public final void onLoadAd(MediaAd mediaAd) {
        PrimaryCallback primaryCallback = AdLoaderFactory.getPrimaryCallback(this.owner);
        // The factory caches its wrapper, so every load after the first delivers the wrapper built
        // for the first ad.
        primaryCallback.onLoaded(AdLoaderFactory.createMediaWrapper(this.owner, mediaAd));
    }

}
