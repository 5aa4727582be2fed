// Stand-in for Google Play services' GoogleSignInOptions (not served): e = DEFAULT_SIGN_IN, b = the email
// scope; a_2 is its Builder (a = the scopes asked for, b() = requestId(), c() = build()).
package com.google.android.gms.auth.api.signin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    public static final String b = "email";
    public static final GoogleSignInOptions e = new GoogleSignInOptions(Collections.singleton("openid"));

    public final Set<String> scopes;

    GoogleSignInOptions(Set<String> scopes) {
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static final class a_2 {
        public final Set<Object> a = new HashSet<Object>();

        public a_2(GoogleSignInOptions options) {
            a.addAll(options.scopes);
        }

        public a_2 b() {
            a.add("id");
            return this;
        }

        public GoogleSignInOptions c() {
            Set<String> scopes = new HashSet<String>();
            for (Object scope : a) {
                scopes.add(String.valueOf(scope));
            }
            return new GoogleSignInOptions(scopes);
        }
    }
}
