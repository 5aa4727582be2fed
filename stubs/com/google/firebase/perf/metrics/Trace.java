// Stand-in for Firebase Performance's com.google.firebase.perf.metrics.Trace (not served): a named
// timing kept on the device; stop() logs how long the trace ran. Nothing is sent anywhere.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startTime >= 0) {
            Log.i("FirebasePerformance", "trace " + name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
            startTime = -1;
        }
    }
}
