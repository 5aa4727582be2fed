// Stand-in: scrambled name for Account Kit's com.facebook.accountkit.AccessToken (not served): d = the
// token.
package com.facebook.accountkit;

public final class a_2 {
    public final String d;

    public a_2(String token) {
        this.d = token;
    }
}
