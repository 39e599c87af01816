/*
 * Describes a binder interface that takes an adapter class name and can report the adapter's info,
 * say whether it is initialized or supported, and create it; all four methods may throw
 * RemoteException.
 */
package app.ads.mediation;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdapterCreator extends IInterface {
    AdapterInfo getAdapterInfo(String className) throws RemoteException;

    boolean isInitialized(String className) throws RemoteException;

    boolean isSupported(String className) throws RemoteException;

    MediationAdapter createAdapter(String className) throws RemoteException;
}
