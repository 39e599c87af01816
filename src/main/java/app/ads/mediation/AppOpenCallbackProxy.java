package app.ads.mediation;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;

public final class AppOpenCallbackProxy extends RemoteProxy implements AppOpenCallback {
    AppOpenCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.mediation.client.rtb.IAppOpenCallback");
    }

    @Override
    public final void onAppOpenLoaded(zze zze) {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, zze);
        this.sendTransaction(4, data);
    }
}
