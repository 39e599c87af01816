/*
 * Server side of a Binder interface. The constructor registers this object under the descriptor so
 * local lookups get it directly. onTransact checks the interface token of each app-level call,
 * then hands the call to onCustomTransact, which subclasses override to decode requests; by
 * default it returns false for every code.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings({"unused"})
public abstract class AidlStub extends Binder implements IInterface {

	protected AidlStub(String descriptor) {
		this.attachInterface(this, descriptor);
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return false;
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// codes above 0xFFFFFF are system transactions handled by Binder itself
		if (code > IBinder.LAST_CALL_TRANSACTION) {
			// Codes that Binder recognises itself are answered here; any it does not handle fall
			// through to the subclass.
			if (super.onTransact(code, data, reply, flags)) {
				return true;
			}
		} else {
			// enforceInterface throws a SecurityException when the caller's token does not match,
			// which is why proxies must write the descriptor first.
			data.enforceInterface(getInterfaceDescriptor());
		}
		return onCustomTransact(code, data, reply, flags);
	}
}
