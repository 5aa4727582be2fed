// Stand-in: scrambled name for the Facebook SDK's com.facebook.FacebookException (not served).
package com.facebook;

public class i extends RuntimeException {
    public i(String message) {
        super(message);
    }
}
