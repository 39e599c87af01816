/*
 * Builds the binder listeners that report loaded ads to two callbacks, and shares one lazily
 * created MediaViewWrapper between them. ReadyListener reaches the callbacks and the wrapper
 * through the package-level static accessors. getOrCreateMediaWrapper is synchronized, so
 * concurrent load callbacks still end up with a single wrapper.
 */
package app.ads.mediation;

import callbacks.PrimaryCallback;
import callbacks.SecondaryCallback;

public final class AdLoaderFactory {
    /**
     * Written only under the instance lock in getOrCreateMediaWrapper, and null until the first ad
     * arrives.
     */
    private MediaViewWrapper mediaWrapper;
    private final PrimaryCallback primaryCallback;
    private final SecondaryCallback secondaryCallback;

    public AdLoaderFactory(PrimaryCallback primaryCallback, SecondaryCallback secondaryCallback) {
        this.primaryCallback = primaryCallback;
        this.secondaryCallback = secondaryCallback;
    }

    static SecondaryCallback getSecondaryCallback(AdLoaderFactory factory) {
        return factory.secondaryCallback;
    }

    static PrimaryCallback getPrimaryCallback(AdLoaderFactory factory) {
        return factory.primaryCallback;
    }

    static MediaViewWrapper createMediaWrapper(AdLoaderFactory factory, MediaAd mediaAd) {
        return factory.getOrCreateMediaWrapper(mediaAd);
    }

    /**
     * The first MediaAd passed wins: a later call with a different ad returns the cached wrapper
     * around the first one.
     */
    private final synchronized MediaViewWrapper getOrCreateMediaWrapper(MediaAd mediaAd) {
        MediaViewWrapper mediaViewWrapper = mediaWrapper;
        if(mediaViewWrapper != null) {
            return mediaViewWrapper;
        }

        mediaViewWrapper = new MediaViewWrapper(mediaAd);
        this.mediaWrapper = mediaViewWrapper;
        return mediaViewWrapper;
    }

    public final SecondaryListener createSecondaryListener() {
        // Returns null when no secondary callback was given, so callers must check before
        // registering the result.
        return this.secondaryCallback == null ? null : new SecondaryListenerImpl(this, null);
    }


    public final AdLoadedListener createAdListener() {
        return new ReadyListener(this, null);
    }

}
