// Stand-in: scrambled name for the Facebook SDK's com.facebook.login.LoginResult (stood in: Facebook's sign-in
// service can't be reached from here); field a is the access token.
package com.facebook.d;

public final class n {
    /** getAccessToken(). */
    public final com.facebook.a a;

    n(com.facebook.a accessToken) {
        this.a = accessToken;
    }
}
