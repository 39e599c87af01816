package client;

import android.os.IBinder;

public abstract class RemoteItemStub {
    // RemoteItem has no method beyond asBinder, so the binder itself stands for it.
    public static RemoteItem asInterface(IBinder iBinder) {
        return iBinder == null ? null : () -> iBinder;
    }
}
