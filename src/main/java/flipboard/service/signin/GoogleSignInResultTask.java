package flipboard.service.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Handles the Google sign-in result off the main thread: the account it carries and a token for it
 * are kept by the helper (so the next attempt can revoke it), and the listener hears the token on
 * the main thread, or the error.
 */
final class GoogleSignInResultTask implements Runnable {
    private final GoogleSignInHelper helper;
    private final Intent data;
    private final FlipboardActivity activity;

    GoogleSignInResultTask(GoogleSignInHelper helper, Intent data, FlipboardActivity activity) {
        this.helper = helper;
        this.data = data;
        this.activity = activity;
    }

    @Override
    public void run() {
        GoogleSignInAccount account = com.google.android.gms.auth.api.a_2.k.getSignInAccountFromIntent(data);
        String token = null;
        String error = null;
        if (account != null) {
            try {
                token = com.google.android.gms.auth.e_2.getToken(activity, account.getEmail(), "oauth2:email");
            } catch (Exception e) {
                error = e.getMessage();
            }
        }
        final String result = token;
        final String message = error;
        helper.account = account;
        helper.token = token;
        FlipboardManager.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    helper.listener.onLoginSuccess("google", result, null);
                } else {
                    helper.listener.onLoginError("google", message, UsageEvent.EventDataType.empty_token.name());
                }
            }
        });
    }
}
