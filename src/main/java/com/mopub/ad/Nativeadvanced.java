/*
 * Loads one native ad with AdLoader and shows it in the given layout through the template inflated
 * from R.layout.ad_unified, with its background taken from the theme attribute
 * color_item_background. getNativeadvanced must run first, since it stores the layout on the
 * instance and the activity in a static field shared by all instances. Load failures reach an
 * empty listener and leave the layout as it was.
 */
package com.mopub.ad;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.androidassistant.free.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.tools.tools.ThemeUtils;

public class Nativeadvanced {
    /**
     * loadCount is per instance and is never reset on success, so the third call on one instance
     * resets it and returns without loading; AdControl creates a fresh instance for each call.
     */
    private void loadNativeAd(String id) {
        if (++loadCount > 2) {
            loadCount = 0;
            System.out.println("get Native fail");
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(activity, id);

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                System.out.println("Banner adapter class name: " + nativeAd.getResponseInfo().getMediationAdapterClassName());
                ColorDrawable background = new ColorDrawable(
                        ThemeUtils.getAttrColor(activity, R.attr.color_item_background));
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(background).build();
                TemplateView template = (TemplateView)
                        activity.getLayoutInflater().inflate(R.layout.ad_unified, null);
                template.setStyles(styles);
                template.setNativeAd(nativeAd);

                // Clearing first keeps only the newest ad in the layout, and the layout is forced
                // visible even if it was hidden.
                layout.removeAllViews();
                layout.setVisibility(View.VISIBLE);
                layout.addView(template);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void onAdClicked() {
            }
        });

        AdLoader adLoader = builder.build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private int loadCount = 0;
    /**
     * Static, so each getNativeadvanced call repoints it for every instance, including the
     * callbacks of loads still pending.
     */
    static Activity activity;
    LinearLayout layout;

    public void getNativeadvanced(Activity activity, LinearLayout layout) {
        Nativeadvanced.activity = activity;
        this.layout = layout;
        loadNativeAd("YOUR_NATIVE_AD_UNIT_ID");
    }
}
