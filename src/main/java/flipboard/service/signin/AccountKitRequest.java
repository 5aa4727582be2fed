package flipboard.service.signin;

/**
 * Holder for a single Account Kit sign-in request.
 */
public final class AccountKitRequest {
    /**
     * Matched against the incoming request code in SignInManager.handleActivityResult.
     */
    int requestCode;
    SignInListener listener;
}
