/*
 * Turns the outcome of a Twitter authorization into one SignInListener call under the service name
 * "twitter": success with the session's token, or an error when the token is missing or
 * authorization failed.
 */
package flipboard.service.signin;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import flipboard.activities.FlipboardActivity;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Sign-in with Twitter: the auth client that authorizes, and the callback that passes the session's
 * token to the listener.
 */
public final class TwitterSignIn {
    final SignInListener listener;
    final com.twitter.sdk.android.core.identity.i authClient = new com.twitter.sdk.android.core.identity.i();

    public TwitterSignIn(SignInListener listener) {
        this.listener = listener;
    }

    static final class TwitterAuthCallback extends Callback<TwitterSession> {
        private final TwitterSignIn signIn;
        private final FlipboardActivity activity;

        TwitterAuthCallback(TwitterSignIn signIn, FlipboardActivity activity) {
            this.signIn = signIn;
            this.activity = activity;
        }

        @Override
        public void success(TwitterSession session) {
            // A session without a token is reported as an empty_token error, so onLoginSuccess
            // never receives a null token from this callback.
            if (session.token != null) {
                signIn.listener.onLoginSuccess("twitter", session.token, null);
            } else {
                signIn.listener.onLoginError("twitter", null, UsageEvent.EventDataType.empty_token.name());
            }
        }

        @Override
        public void failure(TwitterException exception) {
            // The error type twitter_error keeps an SDK failure apart from the empty-token case.
            signIn.listener.onLoginError("twitter", exception.getMessage(), "twitter_error");
        }
    }
}
