package app.ads.mediation;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel reads and writes shared by the binder stubs and proxies of this package.
 */
final class ParcelHelper {
    // A request must hold exactly the arguments its code reads.
    static void verifyFullyRead(Parcel data) {
        if (data.dataAvail() > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + data.dataAvail());
        }
    }

    static void writeInterface(Parcel reply, IInterface iInterface) {
        reply.writeStrongBinder(iInterface == null ? null : iInterface.asBinder());
    }

    // A leading 0 stands for null, 1 for a value that follows.
    static void writeParcelable(Parcel data, Parcelable parcelable) {
        if (parcelable == null) {
            data.writeInt(0);
            return;
        }
        data.writeInt(1);
        parcelable.writeToParcel(data, 0);
    }
}
