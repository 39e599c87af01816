/*
 * Declares a binder callback with one method, invoked with a zze value when an app-open ad has
 * loaded.
 */
package app.ads.mediation;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zze;

public interface AppOpenCallback extends IInterface {
    void onAppOpenLoaded(zze advertisingInfo) throws RemoteException;
}
