/*
 * Base for local implementations of the rewarded-video listener binder interface, with the
 * constructor registering the descriptor. asInterface returns null for a null binder, the
 * same-process object when one matches the descriptor, and a RewardedVideoAdListenerProxy
 * otherwise.
 */
package app.ads.mediation;

import android.os.IBinder;
import android.os.IInterface;

import app.aidl.AidlStub;

public abstract class RewardedVideoAdListenerStub extends AidlStub implements RewardedVideoAdListener {
    public static RewardedVideoAdListener asInterface(IBinder iBinder) {
        if(iBinder == null) {
            return null;
        }

        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.reward.client.IRewardedVideoAdListener");
        return iInterface instanceof RewardedVideoAdListener ? ((RewardedVideoAdListener)iInterface) : new RewardedVideoAdListenerProxy(iBinder);
    }

    protected RewardedVideoAdListenerStub() {
        super("com.google.android.gms.ads.internal.reward.client.IRewardedVideoAdListener");
    }
}
