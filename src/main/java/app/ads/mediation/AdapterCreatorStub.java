/*
 * Receives incoming binder calls for the adapter-creator interface and dispatches them to the
 * abstract methods a subclass implements. asInterface gives callers either the local object or a
 * proxy over a remote binder. Each transaction reads one class-name string and checks the request
 * through ParcelHelper. It then calls the matching method and writes a no-exception header
 * followed by the result.
 */
package app.ads.mediation;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.aidl.AidlStub;

public abstract class AdapterCreatorStub extends AidlStub implements AdapterCreator {
    public AdapterCreatorStub() {
        super("com.google.android.gms.ads.internal.mediation.client.IAdapterCreator");
    }

    /**
     * Returns null for a null binder. A binder in the same process yields its own AdapterCreator
     * directly, and any other binder is wrapped in AdapterCreatorProxy.
     */
    public static AdapterCreator asInterface(IBinder iBinder) {
        if(iBinder == null) {
            return null;
        }

        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IAdapterCreator");
        if(iInterface instanceof AdapterCreator) {
            return (AdapterCreator)iInterface;
        }

        return new AdapterCreatorProxy(iBinder);
    }

    @Override
    protected final boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 to 4 map to createAdapter, isInitialized, getAdapterInfo and isSupported, so a
        // caller must send these same numbers.
        switch(code) {
            case 1: {
                String className = data.readString();
                ParcelHelper.verifyFullyRead(data);
                MediationAdapter adapter = this.createAdapter(className);
                // The no-exception header goes before the payload because the reading side
                // consumes it first.
                reply.writeNoException();
                ParcelHelper.writeInterface(reply, adapter);
                return true;
            }

            case 2: {
                String className = data.readString();
                ParcelHelper.verifyFullyRead(data);
                boolean isInitialized = this.isInitialized(className);

                reply.writeNoException();
                // Booleans travel as ints, 1 for true and 0 for false.
                reply.writeInt(isInitialized ? 1 : 0);
                return true;
            }

            case 3: {
                String className = data.readString();
                ParcelHelper.verifyFullyRead(data);
                AdapterInfo adapterInfo = this.getAdapterInfo(className);

                reply.writeNoException();
                ParcelHelper.writeInterface(reply, adapterInfo);
                return true;
            }

            case 4: {
                String className = data.readString();
                ParcelHelper.verifyFullyRead(data);
                boolean isSupported = this.isSupported(className);

                reply.writeNoException();
                reply.writeInt(isSupported ? 1 : 0);
                return true;
            }

            default: {
                // Returning false reports any code other than 1 to 4 as not handled here.
                return false;
            }
        }
    }
}
