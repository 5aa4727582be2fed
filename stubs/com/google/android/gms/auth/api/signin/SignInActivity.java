// Stand-in for the Google sign-in screen of Google Play services (not served). It answers at once for
// the one local made-up account: the account (a sign-in) or, for a hint request, its email as a
// Credential. No network.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.credentials.Credential;

public class SignInActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_HINT = "hint";
    public static final String LOCAL_ID = "200000000000001";
    public static final String LOCAL_EMAIL = "local.user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (getIntent().getBooleanExtra(EXTRA_HINT, false)) {
            result.putExtra("com.google.android.gms.credentials.Credential",
                    new Credential(4, LOCAL_EMAIL, "Local User", null, null, null, null, null, null, null, null));
        } else {
            result.putExtra(EXTRA_ACCOUNT, new GoogleSignInAccount(LOCAL_ID, LOCAL_EMAIL, "Local User"));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
