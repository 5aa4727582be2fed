package flipboard.service.signin;

/**
 * Sign-in with the Samsung account app: the request codes of its two steps (the disclaimer, then the
 * token) and the listener that hears the answer.
 */
public final class SamsungSignIn {
    final int requestCode = 132;
    final int tokenRequestCode = 133;
    final SignInListener listener;

    public SamsungSignIn(SignInListener listener) {
        this.listener = listener;
    }
}
