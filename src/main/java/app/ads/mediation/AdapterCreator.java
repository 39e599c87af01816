package app.ads.mediation;

import android.os.IInterface;

/**
 * Binder interface keyed by adapter class name; AdapterCreatorStub dispatches it and
 * AdapterCreatorProxy calls it remotely.
 */
public interface AdapterCreator extends IInterface {
    AdapterInfo getAdapterInfo(String className);

    boolean isInitialized(String className);

    boolean isSupported(String className);

    MediationAdapter createAdapter(String className);
}
