// Stand-in: scrambled name for the Facebook SDK's com.facebook.AccessToken (stood in: Facebook's sign-in
// service can't be reached from here), with the two fields its callers read under their scrambled letters: b =
// permissions, d = token.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class a {
    /** getPermissions(). */
    public final Set<String> b;
    /** getToken(). */
    public final String d;

    public a(String token, Set<String> permissions) {
        this.d = token;
        this.b = Collections.unmodifiableSet(permissions);
    }
}
