// Stand-in for the Google Mobile Ads SDK (not available here): the error every load reports, since
// the stand-in serves no ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
