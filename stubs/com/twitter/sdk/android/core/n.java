// Stand-in: scrambled name for the Twitter SDK's TwitterAuthException (not served).
package com.twitter.sdk.android.core;

public class n extends TwitterException {
    public n(String message) {
        super(message);
    }
}
