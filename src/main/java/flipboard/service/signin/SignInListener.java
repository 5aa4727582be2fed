package flipboard.service.signin;

import flipboard.util.LoginHelper;

/**
 * Hears how a sign-in with a provider ended: the provider's token (and, for some, the server to
 * use), an error, or a cancel.
 */
public interface SignInListener {
    void onLoginSuccess(String service, String token, String apiServerUrl);

    void onLoginError(String service, String message, String errorType);

    void onLoginCancelled(LoginHelper.LoginService service);
}
