// Stand-in: scrambled name for Google Play services' CredentialRequestResult (not served): g_() =
// getStatus(), a() = getCredential().
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Status;

public final class b_2 implements com.google.android.gms.common.api.g {
    private final Status status;
    private final Credential credential;

    public b_2(Status status, Credential credential) {
        this.status = status;
        this.credential = credential;
    }

    public Status g_() {
        return status;
    }

    public Credential a() {
        return credential;
    }
}
