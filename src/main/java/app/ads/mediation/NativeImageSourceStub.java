package app.ads.mediation;

import android.os.IBinder;

public abstract class NativeImageSourceStub {
    // NativeImageSource has no method beyond asBinder, so the binder itself stands for it.
    public static NativeImageSource asInterface(IBinder iBinder) {
        return iBinder == null ? null : () -> iBinder;
    }
}
