// Stand-in for the Twitter SDK's AuthState (not served): a(activity, handler) = beginAuthorize, a() =
// isAuthorizeInProgress, a = the handler of the authorization in progress.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public final class AuthState {
    public final AtomicReference<a_2> a = new AtomicReference<a_2>(null);

    public boolean a(Activity activity, a_2 handler) {
        if (a()) {
            return false;
        }
        boolean started = handler.begin(activity);
        if (started && !a.compareAndSet(null, handler)) {
            return false;
        }
        return started;
    }

    public boolean a() {
        return a.get() != null;
    }
}
