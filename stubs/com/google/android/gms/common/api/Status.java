// Stand-in for Google Play services' com.google.android.gms.common.api.Status (not served): c() =
// isSuccess(), i = the status code (0 success, 4 sign-in required, 6 resolution required).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements g {
    public final int i;

    public Status(int statusCode) {
        this.i = statusCode;
    }

    public boolean c() {
        return i == 0;
    }

    /** startResolutionForResult(Activity, int): the stand-ins have no account picker to start. */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for status " + i);
    }
}
