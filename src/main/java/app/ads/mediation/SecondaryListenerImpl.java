/*
 * SecondaryListener that keeps the AdLoaderFactory passed to it in its owner field.
 */
package app.ads.mediation;

final class SecondaryListenerImpl implements SecondaryListener {
    final AdLoaderFactory owner;

    SecondaryListenerImpl(AdLoaderFactory adLoaderFactory, OwnerTag tag) {
        this.owner = adLoaderFactory;
    }
}
