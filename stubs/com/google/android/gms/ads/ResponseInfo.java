// Stand-in for the Google Mobile Ads SDK (not available here): details of a served ad; no mediation
// adapter serves the stand-in's ads.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return null;
    }
}
