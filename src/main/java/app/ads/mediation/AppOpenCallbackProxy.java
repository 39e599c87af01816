/*
 * Sends AppOpenCallback calls across a binder, under the IAppOpenCallback descriptor, to the
 * object behind it.
 */
package app.ads.mediation;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zze;

import app.aidl.AidlProxy;

public final class AppOpenCallbackProxy extends AidlProxy implements AppOpenCallback {
    AppOpenCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.mediation.client.rtb.IAppOpenCallback");
    }

    @Override
    public final void onAppOpenLoaded(zze advertisingInfo) throws RemoteException {
        Parcel data = this.newRequestParcel();
        ParcelHelper.writeParcelable(data, advertisingInfo);
        // Transaction code 4 must match what the receiving side dispatches on; nothing in the
        // reply is used, so the reply parcel is recycled right away.
        this.transactAndRead(4, data).recycle();
    }
}
