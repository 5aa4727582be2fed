// Stand-in: scrambled name for Google Play services' com.google.android.gms.common.GoogleApiAvailability
// (not served). The stand-in services are always there: the check answers SUCCESS (0).
package com.google.android.gms.common;

import android.content.Context;

public final class b_2 {
    private static final b_2 INSTANCE = new b_2();

    /** getInstance(). */
    public static b_2 a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable(Context). */
    public int a(Context context) {
        return 0;
    }
}
