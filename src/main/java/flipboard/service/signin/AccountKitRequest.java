package flipboard.service.signin;

/**
 * Holder for a single Account Kit sign-in request.
 */
public final class AccountKitRequest {
    /**
     * Matched against the incoming request code in SignInManager.handleActivityResult. 134 is
     * clear of Google's (128-131), Samsung's (132, 133) and Twitter's (140).
     */
    int requestCode = 134;
    SignInListener listener;
}
