// Stand-in: scrambled name for Google Play services' CredentialRequest (not served); a_3 is its Builder
// (a = password logins supported, b = account types).
package com.google.android.gms.auth.api.credentials;

public final class a_2 {
    public final boolean passwordLoginSupported;
    public final String[] accountTypes;

    public a_2(a_3 builder, byte unused) {
        this.passwordLoginSupported = builder.a;
        this.accountTypes = builder.b;
    }

    public static final class a_3 {
        public boolean a;
        public String[] b;
    }
}
