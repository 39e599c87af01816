/*
 * Loads Google ads: an anchored adaptive banner placed into a given layout, and one interstitial
 * kept in the package-visible static interstitialAd that AdControl shows and clears. Banner
 * loading runs only when ThemeUtils.isFreeVersion returns true. Interstitial requests are posted
 * to the UI thread and limited by the static requestCount. A loaded interstitial stores itself,
 * reveals an optional trigger view, and gets a callback that asks for the next ad after dismissal.
 */
package com.mopub.ad;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tools.tools.ThemeUtils;

public abstract class AdFromGoogle {
    /**
     * Null while nothing is ready or a load is pending; AdControl checks it before loading or
     * showing.
     */
    static InterstitialAd interstitialAd;

    /**
     * Converts the screen width from pixels to dp for the adaptive size: 1080 pixels at density
     * 2.75 gives 392.
     */
    private static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * visible only forces the layout to VISIBLE after a load. AdControl passes false, so the
     * layout keeps its current visibility and the banner shows only if the layout is already
     * visible.
     */
    public static void iniLoadingAd(final Activity activity, final LinearLayout layout,
                                    final boolean visible) {
        if (ThemeUtils.isFreeVersion(activity)) {
            AdControl.printlnAdMessage("Admob Image loading");
            final AdView adView = new AdView(activity);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adView.setAdSize(getAdSize(activity));
            adView.setAdListener(new AdListener() {
                public void onAdFailedToLoad(int errorCode) {
                    AdControl.printlnAdMessage("G-iniLoadingAd: onAdFailedToLoad " + errorCode);
                }

                @Override
                public void onAdLoaded() {
                    AdControl.printlnAdMessage("G-iniLoadingAd: onAdLoaded");
                    layout.removeAllViews();
                    AdControl.printlnAdMessage(
                            "runOnUiThread:" + visible + "    " + (layout.getVisibility() != View.GONE));
                    if (visible) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    layout.addView(adView);
                }

                // The banner is hidden once the user opens it; a later iniLoadingAd call builds a
                // new AdView.
                @Override public void onAdOpened() {
                    adView.setVisibility(View.GONE);
                }
            });
            // AdView.loadAd must run on the main thread, so the request is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            });
        }
    }

    public static void preparationInterstitialForO(final Activity activity, final View view) {
        requestNewInterstitial(activity, view);
    }

    /**
     * The count has no reset on success: calls one and two load, the third resets it to zero and
     * loads nothing, and the fourth loads again. Dismissal re-requests count toward the same
     * limit.
     */
    public static int requestCount = 0;

    public static void requestNewInterstitial(final Activity activity, final View view) {
        if (++requestCount > 2) {
            requestCount = 0;
            System.out.println("get Interstitial fail");
            return;
        }

        final AdRequest adRequest = new AdRequest.Builder().build();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd loadedAd) {
                                // Stored before the callback is attached; AdControl may replace
                                // that callback when it shows the ad.
                                interstitialAd = loadedAd;
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                System.out.println("interstitialAd loaded");
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                    @Override public void onAdDismissedFullScreenContent() {
                                        Log.d("TAG", "The ad was dismissed.");
                                        requestNewInterstitial(activity, view);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        Log.d("TAG", "The ad failed to show.");
                                        interstitialAd = null;
                                    }

                                    // Nulling on show means the next load check sees no ad and may
                                    // fetch a fresh one.
                                    @Override public void onAdShowedFullScreenContent() {
                                        interstitialAd = null;
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                            }

                            // A failure clears the field so AdControl's null checks allow a new
                            // request; no retry is made here.
                            @Override public void onAdFailedToLoad(LoadAdError loadAdError) {
                                interstitialAd = null;
                                System.out.println("loadAdError:" + loadAdError.getMessage());
                            }
                        });
            }
        });
    }
}
