/*
 * Base for local implementations of the app-install-ad-loaded listener binder interface,
 * registering its descriptor string on construction. asInterface turns a received IBinder into a
 * listener: null stays null, an in-process object is cast directly, and anything else is wrapped
 * in AppInstallAdLoadedListenerProxy.
 */
package app.ads.mediation;

import android.os.IBinder;
import android.os.IInterface;

import app.aidl.AidlStub;

public abstract class AppInstallAdLoadedListenerStub extends AidlStub implements AppInstallAdLoadedListener {
    public static AppInstallAdLoadedListener asInterface(IBinder iBinder) {
        if(iBinder == null) {
            return null;
        }

        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
        return iInterface instanceof AppInstallAdLoadedListener ? ((AppInstallAdLoadedListener)iInterface) : new AppInstallAdLoadedListenerProxy(iBinder);
    }

    protected AppInstallAdLoadedListenerStub() {
        super("com.google.android.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
    }
}
