// Stand-in for Google Play services' HintRequest (not served); a_2 is its Builder (a = email identifiers,
// b = phone identifiers, c = account types, d = picker config, e = id token requested).
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {
    public final boolean emailAddressIdentifierSupported;
    public final boolean idTokenRequested;

    public HintRequest(a_2 builder, byte unused) {
        this.emailAddressIdentifierSupported = builder.a;
        this.idTokenRequested = builder.e;
    }

    public static final class a_2 {
        public boolean a;
        public boolean b;
        public String[] c;
        public CredentialPickerConfig d;
        public boolean e;
    }
}
