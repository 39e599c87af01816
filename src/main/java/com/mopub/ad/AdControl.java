/*
 * Decides whether ads may appear and drives the Google Mobile Ads calls that show them. The
 * decision rests on an end time in milliseconds stored under "timemillis" in the app's
 * SharedPreferences. It is read once per process and cached in the static isDisplayAds flag;
 * setAdfreeDays moves that end time and clears the flag. The home entry points initialize
 * MobileAds once, place a banner or native ad, and two seconds later ask AdFromGoogle for an
 * interstitial. Every interstitial path reads and nulls the one static
 * AdFromGoogle.interstitialAd, so an ad that has been shown is never shown again.
 */
package com.mopub.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Timer;
import java.util.TimerTask;

public class AdControl {

    // -1 = not read yet, 1 = show ads, 0 = ad-free period active
    public static int isDisplayAds = -1;
    public static long countAd = System.currentTimeMillis();
    public static boolean isHuawei = false;
    /**
     * Set as soon as MobileAds.initialize is called, not when it completes, so later callers skip
     * initialization even while it is still running.
     */
    public static boolean isMobileAdsInitialize = false;

    /**
     * Shows a ready interstitial and returns false; the activity is finished when that ad is
     * dismissed or fails to show. Returns true when no ad is ready, so the caller has to handle
     * the follow-up itself.
     */
    public static boolean displayAdsForO(final Activity activity) {
        if (AdFromGoogle.interstitialAd != null) {
            // Replaces the callback attached when the ad was loaded, so a dismissal closes the
            // activity instead of requesting another interstitial.
            AdFromGoogle.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override public void onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.");
                    activity.finish();
                }

                @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("TAG", "The ad failed to show.");
                    // The failed ad is dropped, and the activity closes as after a dismissal.
                    AdFromGoogle.interstitialAd = null;
                    activity.finish();
                }

                @Override public void onAdShowedFullScreenContent() {
                    AdFromGoogle.interstitialAd = null;
                    Log.d("TAG", "The ad was shown.");
                }
            });
            AdFromGoogle.interstitialAd.show(activity);

            return false;
        }
        return true;
    }

    /**
     * Arms a menu view that shows the held interstitial on click. With an ad ready, the view is
     * made visible at once; otherwise a load is started with the view, and AdFromGoogle makes the
     * view visible only when an ad arrives. The click listener is set in both cases, so a click
     * while no ad is held only hides the two views.
     */
    public static void displayInterstitialAdForMenu(final Activity activity, final View view,
                                                    final View otherView) {
        if (AdFromGoogle.interstitialAd != null) {
            // Dismissal loads the next interstitial with this same view, so the menu entry
            // reappears once it is ready; this replaces the load-time callback, whose view may be
            // null.
            AdFromGoogle.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override public void onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.");
                    loadInterstitialAdForO(activity, view);
                }

                @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("TAG", "The ad failed to show.");
                    AdFromGoogle.interstitialAd = null;
                }

                @Override public void onAdShowedFullScreenContent() {
                    AdFromGoogle.interstitialAd = null;
                    Log.d("TAG", "The ad was shown.");
                }
            });
            view.setVisibility(View.VISIBLE);
        } else {
            loadInterstitialAdForO(activity, view);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClick already runs on the UI thread, so runOnUiThread hides both views at
                // once, before show is called.
                activity.runOnUiThread(new java.lang.Runnable() {
                    @Override public void run() {
                        otherView.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                    }
                });
                if (AdFromGoogle.interstitialAd != null) {
                    AdFromGoogle.interstitialAd.show(activity);
                }
            }
        });
    }

    /**
     * Synchronized with getInterstitialAdAdForHome, so two threads can't both see
     * isMobileAdsInitialize as false and initialize twice. isBannerAd picks an adaptive banner or
     * a native template for the layout. Each call creates a new Nativeadvanced, so its retry count
     * starts at zero. Nothing happens while the ad-free period is active.
     */
    public static synchronized void getAdForHome(final Activity activity,
                                                 final LinearLayout layout, boolean isBannerAd) {

        if (!isMobileAdsInitialize) {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override public void onInitializationComplete(InitializationStatus status) {

                }
            });
            isMobileAdsInitialize = true;
        }
        if (isDisplayAds(activity)) {
            if (isBannerAd) {
                getBannerAd(activity, layout);
            } else {
                printlnAdMessage("native G");
                (new Nativeadvanced()).getNativeadvanced(activity, layout);
            }

            // The interstitial load waits two seconds on a Timer thread, and AdFromGoogle posts
            // the actual request to the UI thread; the null view means no view is revealed when it
            // loads.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    // The one task has run, so the timer's thread can end.
                    timer.cancel();
                    if (AdFromGoogle.interstitialAd == null) {
                        loadInterstitialAdForO(activity, null);
                    }
                }
            }, 2000);

        }
    }

    /**
     * Rounds the remaining ad-free time to whole days with Math.rint, which rounds halves to even:
     * 36 hours left gives 1.5 and returns 2, while 12 hours gives 0.5 and returns 0. A missing key
     * reads as -1, which gives a negative remainder and returns 0.
     */
    public static int getAdfreeDays(Context context) {
        SharedPreferences storage = context.getSharedPreferences(context.getPackageName(), 0);
        long endTime = storage.getLong("timemillis", -1);

        long leftTime = endTime - System.currentTimeMillis();
        if (leftTime < 0) {
            return 0;
        }
        float leftDays = leftTime / (1000 * 60 * 60 * 24f);

        return (int) Math.rint(leftDays);
    }

    public static void getBannerAd(final Activity activity, final LinearLayout layout) {

        if (isDisplayAds(activity)) {
            printlnAdMessage("banner G");
            AdFromGoogle.iniLoadingAd(activity, layout, false);
        }
    }

    /**
     * Performs the same one-time initialization and delayed interstitial load as getAdForHome,
     * without placing a banner or native ad.
     */
    public static synchronized void getInterstitialAdAdForHome(final Activity activity) {
        if (!isMobileAdsInitialize) {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override public void onInitializationComplete(InitializationStatus status) {

                }
            });
            isMobileAdsInitialize = true;
        }
        if (isDisplayAds(activity)) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    // The one task has run, so the timer's thread can end.
                    timer.cancel();
                    if (AdFromGoogle.interstitialAd == null) {
                        loadInterstitialAdForO(activity, null);
                    }
                }
            }, 2000);

        }
    }

    /**
     * Reads SharedPreferences only on the first call in a process. After that the cached flag
     * answers, so a changed end time takes effect only through setAdfreeDays or a restart.
     */
    public static boolean isDisplayAds(Context context) {
        if (isDisplayAds == -1) {
            SharedPreferences storage =
                    context.getSharedPreferences(context.getPackageName(), 0);
            long endTime = storage.getLong("timemillis", -1);
            // On a first run with no stored end time, an end one day ahead is written. The flag is
            // still computed from the -1 just read, so this process shows ads; a restart within
            // that day reads the future end time and sets the flag to 0.
            if (endTime == -1) {
                storage.edit().putLong("timemillis", System.currentTimeMillis() + 24 * 60 * 60 * 1000).commit();
            }
            isDisplayAds = System.currentTimeMillis() > endTime ? 1 : 0;

            System.out.println(
                    isDisplayAds + "      " + (endTime - System.currentTimeMillis()) / (1000 * 60 * 60 * 24f) + "        "
                            + endTime);
        }
        return isDisplayAds == 1;
    }

    /**
     * Checks whether the package named here is installed: getApplicationInfo throws
     * NameNotFoundException when it is not.
     */
    public static boolean isFacebookAvailable(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Chooses by the clock when that package is installed. While the stored flag is true (the
     * default), an odd millisecond value, about half of calls, returns true. After any true result
     * the flag is saved as false, and from then on only values whose remainder by 5 is 1, about
     * one call in five, return true.
     */
    public static boolean isGetAdFromFacebook(Context context) {
        if (!isFacebookAvailable(context)) {
            return false;
        }
        SharedPreferences storage =
                context.getSharedPreferences(context.getPackageName(), 0);
        boolean isGetAdFromFacebook = storage.getBoolean("isGetAdFromFacebook", true);

        boolean fromFacebook;
        if (isGetAdFromFacebook) {
            fromFacebook = (System.currentTimeMillis() % 2) != 0;
        } else {
            fromFacebook = (System.currentTimeMillis() % 5) == 1;
        }
        if (fromFacebook) {
            saveFromFacebookState(context, false);
        }
        return fromFacebook;
    }

    /**
     * Requests only when ads are allowed and none is held, so repeated calls don't stack loads; a
     * non-null view is made visible once an ad loads.
     */
    public static void loadInterstitialAdForO(Activity activity, View view) {
        if (isDisplayAds(activity) && AdFromGoogle.interstitialAd == null) {

            printlnAdMessage("Interstitial G");

            AdFromGoogle.preparationInterstitialForO(activity, view);
        }
    }

    public static void printlnAdMessage(String message) {
        System.out.println(message);
    }

    public static void saveFromFacebookState(Context context, boolean state) {
        SharedPreferences storage = context.getSharedPreferences(context.getPackageName(), 0);
        storage.edit().putBoolean("isGetAdFromFacebook", state).commit();
    }

    public static void sendMessage(Activity activity, String message) {
    }

    /**
     * Adds days to the ad-free period. If the stored end is missing or already past, it counts
     * from now; otherwise it counts from that end, so 2 days left plus days = 3 leaves 5. The
     * (long) cast keeps days * 86,400,000 from overflowing int, which would happen from 25 days
     * up. The cached flag is set to 0 directly, so ads stop in this process without re-reading
     * storage.
     */
    public static void setAdfreeDays(Context context, int days) {
        SharedPreferences storage = context.getSharedPreferences(context.getPackageName(), 0);
        long endTime = storage.getLong("timemillis", -1L);

        long nowTime = System.currentTimeMillis();
        long newEndTime;
        if (endTime == -1L || endTime < nowTime) {
            newEndTime = nowTime + (long) days * 24 * 60 * 60 * 1000;
        } else {
            newEndTime = endTime + (long) days * 24 * 60 * 60 * 1000;
        }

        storage.edit().putLong("timemillis", newEndTime).commit();
        isDisplayAds = 0;
    }
}
