package com.mopub.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;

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
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setVisibility(View.GONE);
        AdControl.isDisplayAds = -1; // the pref is read once per process
    }

    private void setAdFreeEnd(long endTime) {
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putLong("timemillis", endTime).commit();
    }

    @Test
    public void adFreePeriodRequestsNoAds() {
        setAdFreeEnd(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        AdLoader.serveOneForTest = true; // a request would get an ad
        AdControl.getAdForHome(activity, layout, false);
        AdLoader.serveOneForTest = false;
        assertEquals(0, layout.getChildCount());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void requestsFailQuietlyAndNativeAdBuildsTemplate() {
        setAdFreeEnd(1L);
        View button = new View(activity);
        View other = new View(activity);
        button.setVisibility(View.GONE);
        AdControl.getBannerAd(activity, layout);
        AdControl.displayInterstitialAdForMenu(activity, button, other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.getChildCount());
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(AdControl.displayAdsForO(activity)); // no interstitial: the caller goes on itself

        AdLoader.serveOneForTest = true;
        AdControl.getAdForHome(activity, layout, false);
        assertTrue(layout.getChildAt(0) instanceof TemplateView);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }
}
