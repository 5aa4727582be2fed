// Stand-in: scrambled name for Google Play services' com.google.android.gms.auth.api.Auth (not served):
// e = CREDENTIALS_API, f = GOOGLE_SIGN_IN_API, i = CredentialsApi (Smart Lock), k = GoogleSignInApi. They
// answer for the one local account of the stand-in sign-in (SignInActivity); saved credentials are kept
// on the device. No network.
package com.google.android.gms.auth.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.credentials.b_2;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c_2;

public final class a_2 {
    public static final Object e = "Auth.CREDENTIALS_API";
    public static final Object f = "Auth.GOOGLE_SIGN_IN_API";
    public static final CredentialsApi i = new CredentialsApi();
    public static final GoogleSignInApi k = new GoogleSignInApi();

    private a_2() {
    }

    /** CredentialsApi; the saved credentials are kept in the device's preferences (id, name, password). */
    public static final class CredentialsApi {
        private static SharedPreferences store(c_2 client) {
            return client.context.getSharedPreferences("smart_lock_credentials", Context.MODE_PRIVATE);
        }

        /** getHintPickerIntent(client, HintRequest): the picker offers the local account's email. */
        public PendingIntent a(c_2 client, HintRequest request) {
            Intent intent = new Intent(client.context, SignInActivity.class).putExtra(SignInActivity.EXTRA_HINT, true);
            return PendingIntent.getActivity(client.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * request(client, CredentialRequest): the last saved credential, else status 4 (sign-in required); while
         * automatic sign-in is off, status 6 (the user's pick is required).
         */
        public synchronized PendingResult a(c_2 client, com.google.android.gms.auth.api.credentials.a_2 request) {
            SharedPreferences store = store(client);
            String id = store.getString("last", null);
            if (!request.passwordLoginSupported || id == null) {
                return new PendingResult(new b_2(new Status(4), null));
            }
            if (store.getBoolean("auto_sign_in_off", false)) {
                return new PendingResult(new b_2(new Status(6), null));
            }
            Credential credential = new Credential(4, id, store.getString("name:" + id, null), null, null,
                    store.getString("password:" + id, null), null, null, null, null, null);
            return new PendingResult(new b_2(new Status(0), credential));
        }

        /** save(client, Credential): a credential with the same id is replaced, and automatic sign-in is on again. */
        public synchronized PendingResult a(c_2 client, Credential credential) {
            store(client).edit()
                    .putBoolean("auto_sign_in_off", false)
                    .putString("last", credential.b)
                    .putString("name:" + credential.b, credential.c)
                    .putString("password:" + credential.b, credential.f)
                    .apply();
            return new PendingResult(new Status(0));
        }
        /** disableAutoSignIn(client): an app that signs out turns automatic sign-in off until a credential is saved. */
        public synchronized PendingResult disableAutoSignIn(c_2 client) {
            store(client).edit().putBoolean("auto_sign_in_off", true).apply();
            return new PendingResult(new Status(0));
        }
    }

    public static final class GoogleSignInApi {
        private GoogleSignInAccount signedIn;

        /** getSignInIntent(client). */
        public Intent a(c_2 client) {
            return new Intent(client.context, SignInActivity.class);
        }

        public synchronized void signOut(c_2 client) {
            signedIn = null;
        }

        /** The account that a sign-in result carries, now the signed-in one; null when there is none. */
        public synchronized GoogleSignInAccount getSignInAccountFromIntent(Intent data) {
            GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getParcelableExtra(SignInActivity.EXTRA_ACCOUNT);
            if (account != null) {
                signedIn = account;
            }
            return account;
        }
    }
}
