// Stand-in: scrambled name for Fabric's io.fabric.sdk.android.Fabric (not served): b() = getLogger(),
// whose a(tag, msg) / c(tag, msg, error) write to the device log.
package io.fabric.sdk.android;

import android.util.Log;

public final class c_2 {
    private static final c_2 LOGGER = new c_2();

    public static c_2 b() {
        return LOGGER;
    }

    public void a(String tag, String message) {
        Log.d(tag, message);
    }

    public void c(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
