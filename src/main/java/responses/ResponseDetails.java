/*
 * Maps a response source to a new, field-less ResponseInfo subclass instance, or to null when
 * there is no source.
 */
package responses;

import com.google.android.gms.ads.ResponseInfo;

import client.ResponseSource;

public final class ResponseDetails extends ResponseInfo {
    // No source gives no details.
    public static ResponseDetails from(ResponseSource source) {
        return source == null ? null : new ResponseDetails();
    }
}
