// Stand-in: Google Play services' "needs an update or repair" exception (the stand-in client never throws it).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
    }
}
