/*
 * Binder interface with no methods beyond IInterface's asBinder.
 */
package app.ads.mediation;

import android.os.IInterface;

public interface AdapterInfo extends IInterface {
}
