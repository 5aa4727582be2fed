/*
 * Builds and holds the Google API client used for Google sign-in and for saved credentials, and
 * turns credential-picker results into LoginHelper.LoginRequest objects. The constructor assembles
 * the client once. SignInManager then reads this helper's fields to start sign-in and credential
 * requests, and matches the request codes here in handleActivityResult. showHintPicker and
 * parseCredential bracket a picker round trip: the first launches the picker with a caller-chosen
 * request code, and the second reads the Intent that comes back. pendingCallback carries a
 * FailureCallback from a save request over to the activity result that follows it.
 */
package flipboard.service.signin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.b.aa;
import com.google.android.gms.common.api.c_2;

import flipboard.util.LoginHelper;

import java.io.IOException;

public final class GoogleSignInHelper {
    final SignInListener listener;
    final CredentialResultListener resultListener;
    /**
     * The four request codes 128 to 131 must differ from each other and from the other providers'
     * codes, because SignInManager.handleActivityResult routes a result by its request code alone.
     */
    final int credentialRequestCode = 128;
    final int saveRequestCode = 130;
    final int resolveRequestCode = 129;
    final int signInRequestCode = 131;
    GoogleSignInAccount account;
    /**
     * signOutAndRevoke revokes this token when it is non-null and then sets it to null.
     */
    String token;
    c_2 apiClient;
    /**
     * Set by SignInManager.saveCredential just before it starts a flow with resolveRequestCode; it
     * is run and cleared when a result with that code reaches handleActivityResult.
     */
    FailureCallback pendingCallback;

    GoogleSignInHelper(FragmentActivity activity, SignInListener listener, CredentialResultListener resultListener) {
        this.listener = listener;
        this.resultListener = resultListener;

        // Starts from the GoogleSignInOptions.e preset and adds GoogleSignInOptions.b to the
        // builder's set before building the options.
        GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2(GoogleSignInOptions.e);
        builder.a.add(GoogleSignInOptions.b);
        GoogleSignInOptions gso = builder.b().c();

        c_2.a_2 clientBuilder = new c_2.a_2(activity);
        aa onConnectionFailedListener = new aa(activity);
        // A client id of 0 passes this non-negative check, and the builder then takes id 0 along
        // with the failure listener built from the activity.
        com.google.android.gms.common.internal.c_2.b(true, "clientId must be non-negative");
        clientBuilder.c = 0;
        clientBuilder.d = null;
        clientBuilder.b = onConnectionFailedListener;
        this.apiClient = clientBuilder.a(com.google.android.gms.auth.api.a_2.e).a(com.google.android.gms.auth.api.a_2.f, gso).a(
                com.google.android.gms.plus.c_2.c).b();
    }

    /**
     * Called before every Google sign-in from SignInManager.startLogin. The token is set to null
     * even when revocation throws, so a failed revoke is not tried again on the next call.
     */
    void signOutAndRevoke(Context context) {
        if (apiClient.i()) {
            com.google.android.gms.auth.api.a_2.k.signOut(apiClient);
        }

        if (token != null) {
            try {
                com.google.android.gms.auth.e_2.a(context, token);
            } catch (com.google.android.gms.auth.d_2 | IOException e) {
                e.printStackTrace();
            }
            token = null;
        }
    }

    /**
     * Returns false when there is no client, and also when the intent sender cannot be started.
     * True means the picker was launched, and its result will arrive at the activity with
     * requestCode.
     */
    boolean showHintPicker(Activity activity, int requestCode) {
        if (apiClient == null) {
            return false;
        }

        HintRequest.a_2 builder = new HintRequest.a_2();
        CredentialPickerConfig.a_2 hintPickerConfigBuilder = new CredentialPickerConfig.a_2();
        hintPickerConfigBuilder.b = true;
        builder.d = com.google.android.gms.common.internal.c_2.a(hintPickerConfigBuilder.a());
        builder.e = true;
        builder.a = true;
        builder.c = new String[]{"https://accounts.google.com"};
        if (builder.c == null) {
            builder.c = new String[0];
        }
        if (!builder.a && !builder.b && builder.c.length == 0) {
            throw new IllegalStateException("At least one authentication method must be specified");
        } else {
            HintRequest request = new HintRequest(builder, (byte) 0);
            PendingIntent pendingIntent = com.google.android.gms.auth.api.a_2.i.a(apiClient, request);
            boolean started = false;
            try {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
                started = true;
            } catch (IntentSender.SendIntentException e) {
            }
            return started;
        }
    }

    /**
     * Returns null when the Intent or its credential extra is missing, and callers treat null as
     * no credential. The first entry of credential.e, if there is one, supplies the fourth
     * LoginRequest argument.
     */
    static LoginHelper.LoginRequest parseCredential(Intent data) {
        if (data != null) {
            Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            if (credential != null) {
                String token = null;
                if (!credential.e.isEmpty()) {
                    token = credential.e.get(0).c;
                }
                return new LoginHelper.LoginRequest(credential.b, credential.c, credential.f, token, true);
            }
        }

        return null;
    }

    /**
     * Implemented inline by SignInManager.retrieveCredentials, which forwards both outcomes to
     * resultListener.
     */
    interface CredentialRetrieveCallback {
        void onCredentialRetrieved(LoginHelper.LoginRequest loginRequest);
        void onNoCredential();
    }

    public interface FailureCallback {
        void onFailure();
    }

    /**
     * onCredentialUnavailable may receive null or a credential parsed from a result Intent,
     * depending on the caller.
     */
    public interface CredentialResultListener {
        void onCredentialSelected(LoginHelper.LoginRequest loginRequest);
        void onCredentialUnavailable(LoginHelper.LoginRequest loginRequest);
        void onLoginError(LoginHelper.LoginService service);
    }
}
