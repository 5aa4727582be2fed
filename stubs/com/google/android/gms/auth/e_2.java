// Stand-in: scrambled name for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not
// served). The token of the local account is made up on the device (the stand-in server accepts its
// form); no network.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.SignInActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class e_2 {
    private static final Set<String> issued = new HashSet<String>();

    private e_2() {
    }

    /** getToken(Context, accountName, scope). */
    public static synchronized String getToken(Context context, String accountName, String scope) throws d_2, IOException {
        if (!SignInActivity.LOCAL_EMAIL.equals(accountName)) {
            throw new d_2("unknown account " + accountName);
        }
        String token = "local-google-token-" + SignInActivity.LOCAL_ID;
        issued.add(token);
        return token;
    }

    /** clearToken(Context, token). */
    public static synchronized void a(Context context, String token) throws d_2, IOException {
        if (!issued.remove(token)) {
            throw new d_2("unknown token");
        }
    }
}
