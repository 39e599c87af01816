// Stand-in for the Google Mobile Ads SDK (not available here): its internal parcelable zze, which
// the SDK's app-open callback carries.
package com.google.android.gms.ads.internal.client;

import android.os.Parcelable;

public abstract class zze implements Parcelable {
}
