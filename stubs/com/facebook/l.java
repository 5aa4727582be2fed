// Stand-in: scrambled name for the Facebook SDK's com.facebook.FacebookSdk (not served).
package com.facebook;

import android.content.Context;

public final class l {
    private static Context applicationContext;

    private l() {
    }

    /** sdkInitialize(Context): keeps the application context. */
    public static synchronized void a(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
