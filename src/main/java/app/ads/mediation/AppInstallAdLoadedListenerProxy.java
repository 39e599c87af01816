/*
 * Binder proxy for AppInstallAdLoadedListener that adds no calls; it only hands the binder and
 * interface descriptor to AidlProxy.
 */
package app.ads.mediation;

import android.os.IBinder;

import app.aidl.AidlProxy;

final class AppInstallAdLoadedListenerProxy extends AidlProxy implements AppInstallAdLoadedListener {
    AppInstallAdLoadedListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
    }
}
