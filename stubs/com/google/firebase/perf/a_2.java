// Stand-in: scrambled name for Firebase Performance's com.google.firebase.perf.FirebasePerformance (not
// served). Traces are kept on the device only.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    /** getInstance(). */
    public static a_2 a() {
        return INSTANCE;
    }

    /** A new trace under the given name, to be started by the caller. */
    public static Trace a(String traceName) {
        return new Trace(traceName);
    }
}
