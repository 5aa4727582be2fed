// Stand-in: scrambled name for the Twitter SDK's TwitterAuthClient (not served): a = auth state, b =
// session manager (the active session), c = auth config; b_2 is its CallbackWrapper, which keeps the
// session and passes the answer on.
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.concurrent.atomic.AtomicReference;

public final class i {
    public final AuthState a = new AuthState();
    public final AtomicReference<TwitterSession> b = new AtomicReference<TwitterSession>();
    public final Object c = "TwitterAuthConfig";

    public static final class b_2 {
        private final AtomicReference<TwitterSession> sessionManager;
        private final Callback<TwitterSession> callback;

        public b_2(AtomicReference<TwitterSession> sessionManager, Callback<TwitterSession> callback) {
            this.sessionManager = sessionManager;
            this.callback = callback;
        }

        void success(TwitterSession session) {
            sessionManager.set(session);
            callback.success(session);
        }

        /** failure(TwitterException). */
        public void a(TwitterException exception) {
            callback.failure(exception);
        }
    }
}
