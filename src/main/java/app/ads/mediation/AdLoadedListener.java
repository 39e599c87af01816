/*
 * Callback interface whose single method receives a loaded MediaAd.
 */
package app.ads.mediation;

public interface AdLoadedListener {
    void onLoadAd(MediaAd mediaAd);
}
