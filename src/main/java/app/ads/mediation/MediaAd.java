/*
 * Ad with a description, a wrapped context and a settable media view.
 */
package app.ads.mediation;

import dynamic.Wrappers;

public interface MediaAd {
    String getDescription();

    Wrappers getWrappedContext();

    void setMediaView(Wrappers mediaView);
}
