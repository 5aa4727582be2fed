// Stand-in: scrambled name for Account Kit's com.facebook.accountkit.AccountKit (not served): e() =
// getCurrentAccessToken(), c() = logOut(). No one is logged in until a login answers.
package com.facebook.accountkit;

public final class b_2 {
    static a_2 current;

    private b_2() {
    }

    public static synchronized a_2 e() {
        return current;
    }

    public static synchronized void c() {
        current = null;
    }
}
