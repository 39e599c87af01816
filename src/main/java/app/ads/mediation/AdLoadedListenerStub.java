package app.ads.mediation;

/**
 * Package-private abstract base for AdLoadedListener; subclasses supply onLoadAd.
 */
abstract class AdLoadedListenerStub implements AdLoadedListener {
}
