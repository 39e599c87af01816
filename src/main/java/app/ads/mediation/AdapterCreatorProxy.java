/*
 * Client-side binder proxy for AdapterCreator. Each method sends the adapter class name under its
 * own transaction code (1 create, 2 initialized, 3 info, 4 supported) through AidlProxy and reads
 * one value from the reply. Binder results come back as lambdas whose asBinder returns the
 * received binder, and a null binder yields null. Each reply parcel is recycled right after its
 * single value is read.
 */
package app.ads.mediation;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.aidl.AidlProxy;

/**
 * Calls AdapterCreator over a binder with the codes AdapterCreatorStub dispatches.
 */
final class AdapterCreatorProxy extends AidlProxy implements AdapterCreator {
    AdapterCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.mediation.client.IAdapterCreator");
    }

    /**
     * Every request carries only the class name; the code alone selects the remote method.
     */
    private Parcel call(int code, String className) throws RemoteException {
        Parcel data = newRequestParcel();
        data.writeString(className);
        return transactAndRead(code, data);
    }

    // AdapterInfo and MediationAdapter have no method beyond asBinder, so the binder stands for them.
    private IBinder readBinder(int code, String className) throws RemoteException {
        Parcel reply = call(code, className);
        IBinder binder = reply.readStrongBinder();
        // The binder is read out before recycling, since a recycled parcel can be reused.
        reply.recycle();
        return binder;
    }

    private boolean readBoolean(int code, String className) throws RemoteException {
        Parcel reply = call(code, className);
        // The boolean travels as an int, so any nonzero value, 1 or 2 alike, reads as true.
        boolean result = reply.readInt() != 0;
        reply.recycle();
        return result;
    }

    @Override
    public MediationAdapter createAdapter(String className) throws RemoteException {
        IBinder binder = readBinder(1, className);
        // A null binder gives null rather than a wrapper around null.
        return binder == null ? null : () -> binder;
    }

    @Override
    public boolean isInitialized(String className) throws RemoteException {
        return readBoolean(2, className);
    }

    @Override
    public AdapterInfo getAdapterInfo(String className) throws RemoteException {
        IBinder binder = readBinder(3, className);
        return binder == null ? null : () -> binder;
    }

    @Override
    public boolean isSupported(String className) throws RemoteException {
        return readBoolean(4, className);
    }
}
