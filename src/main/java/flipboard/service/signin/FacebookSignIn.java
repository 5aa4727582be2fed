package flipboard.service.signin;

import java.util.Collection;
import java.util.List;

import flipboard.service.AppConfig;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.CollectionUtil;
import flipboard.util.LoginHelper;

/**
 * Sign-in with Facebook: the callback manager that the login answers through, the read permissions
 * it asks for, and the callback that passes the answer to the listener.
 */
public final class FacebookSignIn {
    final SignInListener listener;
    final com.facebook.e_2 callbackManager = new com.facebook.c.e_2();
    final Collection<String> permissions;

    public FacebookSignIn(SignInListener listener) {
        this.listener = listener;
        List<String> readPermissions = CollectionUtil.asList(AppConfig.get().FacebookSingleSignOnReadPermissions.split(","));
        this.permissions = readPermissions;
    }

    /** Passes the Facebook login's answer on: its token, a cancel, or the error. */
    static final class LoginCallback implements com.facebook.g<com.facebook.d.n> {
        private final FacebookSignIn signIn;

        LoginCallback(FacebookSignIn signIn) {
            this.signIn = signIn;
        }

        @Override
        public void a(com.facebook.d.n result) {
            String token = result.a != null ? result.a.d : null;
            if (token != null) {
                signIn.listener.onLoginSuccess("facebook", token, null);
            } else {
                signIn.listener.onLoginError("facebook", null, UsageEvent.EventDataType.empty_token.name());
            }
        }

        @Override
        public void a() {
            signIn.listener.onLoginCancelled(LoginHelper.LoginService.facebook);
        }

        @Override
        public void a(com.facebook.i error) {
            signIn.listener.onLoginError("facebook", error.getMessage(), "facebook_error");
        }
    }
}
