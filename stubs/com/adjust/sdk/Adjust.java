// Stand-in for the Adjust SDK's com.adjust.sdk.Adjust (stood in: Adjust's attribution service can't be reached
// from here): onCreate keeps the configuration and logs it, and onResume/onPause keep whether a session is
// open; no attribution request is made.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private static AdjustConfig config;
    private static boolean resumed;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i("Adjust", "started for app token " + adjustConfig.appToken + " in " + adjustConfig.environment);
    }

    /** An activity came to the front: a session is open. */
    public static synchronized void onResume() {
        resumed = true;
    }

    /** The activity left the front: the session pauses. */
    public static synchronized void onPause() {
        resumed = false;
    }
}
