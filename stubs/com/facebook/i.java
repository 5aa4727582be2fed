// Stand-in: scrambled name for the Facebook SDK's com.facebook.FacebookException (stood in: Facebook's sign-in
// service can't be reached from here).
package com.facebook;

public class i extends RuntimeException {
    public i(String message) {
        super(message);
    }
}
