/* Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (outside code, served
 * only as AARs lacking the members called): the outcome codes that the project reads, and the result handed
 * to GoogleApiClient.OnConnectionFailedListener. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }
}
