// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.IdToken (not served):
// b = the account type, c = the id token.
package com.google.android.gms.auth.api.credentials;

public final class IdToken {
    public final String b;
    public final String c;

    public IdToken(String accountType, String idToken) {
        this.b = accountType;
        this.c = idToken;
    }
}
