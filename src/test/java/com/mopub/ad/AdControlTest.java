/*
 * Checks the ad helper's decisions under Robolectric, with static switches standing in for real ad
 * traffic. An ad-free end time in preferences decides whether any request is made at all.
 * AdLoader.serveOneForTest decides whether a native request gets an ad.
 * AdFromGoogle.interstitialAd holds the one interstitial that displayAdsForO tries to show. setUp
 * resets the static state before each test, and the listener stubs are checked to hand back their
 * own object.
 */
package com.mopub.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.ads.mediation.AppInstallAdLoadedListenerStub;
import app.ads.mediation.RewardedVideoAdListenerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdControlTest {
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() {
        // A plain activity is enough; the layout starts hidden, so a shown ad is seen as the
        // layout turning visible.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setVisibility(View.GONE);
        AdControl.isDisplayAds = -1; // the pref is read once per process
        AdFromGoogle.interstitialAd = null;
    }

    private void setAdFreeEnd(long endTime) {
        // timemillis holds the end of the ad-free period in epoch milliseconds.
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putLong("timemillis", endTime).commit();
    }

    @Test
    public void adFreePeriodRequestsNoAds() {
        // One day from now, so the ad-free period is still running.
        setAdFreeEnd(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        AdLoader.serveOneForTest = true; // a request would get an ad
        AdControl.getAdForHome(activity, layout, false);
        // Cleared straight away, because it is a static and would carry over into the next test.
        AdLoader.serveOneForTest = false;
        assertEquals(0, layout.getChildCount());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void requestsFailQuietlyAndNativeAdBuildsTemplate() {
        // An end time of 1 ms after the epoch is long past, so ads are requested.
        setAdFreeEnd(1L);
        View button = new View(activity);
        View other = new View(activity);
        button.setVisibility(View.GONE);
        AdControl.getBannerAd(activity, layout);
        AdControl.displayInterstitialAdForMenu(activity, button, other);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing served, the banner stays empty and the menu button stays hidden.
        assertEquals(0, layout.getChildCount());
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(AdControl.displayAdsForO(activity)); // no interstitial: the caller goes on itself

        AdLoader.serveOneForTest = true;
        AdControl.getAdForHome(activity, layout, false);
        // A served native ad is shown in a TemplateView added to the layout, which is then made
        // visible.
        assertTrue(layout.getChildAt(0) instanceof TemplateView);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    @Test
    public void interstitialThatFailsToShowClosesTheActivityAndIsDropped() {
        // This interstitial keeps the callback the helper sets and fails every show through it,
        // reporting that the ad is not ready.
        AdFromGoogle.interstitialAd = new InterstitialAd() {
            private FullScreenContentCallback callback;

            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }

            @Override public void show(Activity activity) {
                callback.onAdFailedToShowFullScreenContent(new AdError("Not ready."));
            }
        };
        assertFalse(AdControl.displayAdsForO(activity)); // the caller leaves the finishing to the ad
        assertTrue(activity.isFinishing());
        assertNull(AdFromGoogle.interstitialAd);
    }

    @Test
    public void listenerStubsAreFoundInProcessByTheirDescriptor() {
        AppInstallAdLoadedListenerStub appInstall = new AppInstallAdLoadedListenerStub() { };
        RewardedVideoAdListenerStub rewarded = new RewardedVideoAdListenerStub() { };
        // asInterface on a local stub returns that same object instead of a proxy, because its
        // descriptor is found in process.
        assertSame(appInstall, AppInstallAdLoadedListenerStub.asInterface(appInstall));
        assertSame(rewarded, RewardedVideoAdListenerStub.asInterface(rewarded));
    }
}
