// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served): the
// stand-in APIs answer at once, so the result is known when it is made and reaches the callback on the
// main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult {
    private final g result;

    public PendingResult(g result) {
        this.result = result;
    }

    /** setResultCallback(ResultCallback). */
    public void a(final h callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
