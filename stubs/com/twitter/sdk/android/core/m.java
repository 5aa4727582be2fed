// Stand-in: scrambled name for the Twitter SDK's auth request code holder (TwitterAuthConfig's request
// code, not served): a() is the request code that an authorization starts and is answered under.
package com.twitter.sdk.android.core;

public final class m {
    private m() {
    }

    public static int a() {
        return 140;
    }
}
