/*
 * Client side of a Binder interface: a subclass gets a request from newRequestParcel, which writes
 * the interface descriptor first, then fills it and passes it to transactAndRead, which sends it
 * to the remote binder and returns the reply.
 */
package app.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public abstract class AidlProxy implements IInterface {

	private final IBinder remote;
	private final String descriptor;

	protected AidlProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	// The request parcel is recycled on every path, so callers must not touch it afterwards. The
	// caller gets the reply and must recycle it, except when a RuntimeException escapes, in which
	// case it is recycled here.
	protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			// readException rethrows any exception the remote side wrote into the reply, so a
			// reply that is returned is positioned at the result data.
			reply.readException();
		} catch (RuntimeException ex) {
			reply.recycle();
			throw ex;
		} finally {
			data.recycle();
		}
		return reply;
	}

	protected final Parcel newRequestParcel() {
		Parcel p = Parcel.obtain();
		p.writeInterfaceToken(descriptor);
		return p;
	}
}
