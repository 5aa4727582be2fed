// Stand-in for the Firebase crash reporting library's com.google.firebase.crash.FirebaseCrash (not
// served): what it would send is written to the device log instead.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    /** Adds a line to the next report. */
    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** Reports a non-fatal error. */
    public static void report(Throwable error) {
        Log.w(TAG, "non-fatal report", error);
    }
}
