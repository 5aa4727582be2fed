// Stand-in: scrambled name for the Twitter SDK's scribe client (not served): events go to the device log.
package com.twitter.sdk.android.core.internal.scribe;

import android.util.Log;

public final class a_2 {
    /** scribe(EventNamespace). */
    public void a(c_2 namespace) {
        Log.i("TwitterScribe", namespace.name);
    }
}
