/*
 * Binder proxy for RewardedVideoAdListener that adds no calls; it only hands the binder and
 * descriptor to AidlProxy.
 */
package app.ads.mediation;

import android.os.IBinder;

import app.aidl.AidlProxy;

final class RewardedVideoAdListenerProxy extends AidlProxy implements RewardedVideoAdListener {
    RewardedVideoAdListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.reward.client.IRewardedVideoAdListener");
    }
}
