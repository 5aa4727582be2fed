/*
 * Drives sign-in through several providers for one FlipboardActivity. The init methods create one
 * helper per provider, startLogin launches the chosen provider's flow, and handleActivityResult
 * routes the returned activity result by request code. Every outcome reaches the shared
 * SignInListener, either directly or through the helper that holds it. retrieveCredentials and
 * saveCredential use the Google helper's client to read and store saved credentials, reporting
 * through its CredentialResultListener or through a FailureCallback. startLogin needs the matching
 * init call to have run first, because it dereferences that provider's helper without a null
 * check, and the activity must pass its activity results to handleActivityResult.
 */
package flipboard.service.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.x;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;
import com.twitter.sdk.android.core.internal.scribe.k;
import com.twitter.sdk.android.core.m;
import com.twitter.sdk.android.core.n;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FirstLaunch;
import flipboard.util.LoginHelper;

/**
 * Sign in service which encapsulates several single-sign-on services.
 */
public final class SignInManager {
    /**
     * Splits Facebook from Samsung: initFacebook succeeds only when this is false, and initSamsung
     * only when it is true.
     */
    private final boolean ssoEnabled;
    private final FlipboardActivity activity;
    private final SignInListener callbacks;
    private GoogleSignInHelper googleHelper;
    private FacebookSignIn facebookHelper;
    private TwitterSignIn twitterHelper;
    private SamsungSignIn samsungHelper;
    /**
     * Made when startLogin starts the phone login; handleActivityResult skips the Account Kit
     * branch while this is null.
     */
    private AccountKitRequest accountKitRequest;

    public SignInManager(FlipboardActivity activity, boolean ssoEnabled, SignInListener callbacks) {
        this.activity = activity;
        this.ssoEnabled = ssoEnabled;
        this.callbacks = callbacks;
    }

    /**
     * Initialize the Google + credentialing API.
     */
    public boolean initGoogle(GoogleSignInHelper.CredentialResultListener listener) {
        // A result of 0 from this check is the only case that creates the Google helper. Any other
        // value leaves googleHelper null, so retrieveCredentials then returns false and
        // saveCredential reports failure.
        if (com.google.android.gms.common.b_2.a().a(activity) == 0) {
            googleHelper = new GoogleSignInHelper(activity, callbacks, listener);
            return true;
        }

        return false;
    }

    /**
     * Initialize the Facebook Single-Sign-On module.
     */
    public boolean initFacebook() {
        if (!ssoEnabled) {
            facebookHelper = new FacebookSignIn(callbacks);
            return true;
        }

        return false;
    }

    /**
     * Initialize the Twitter sign-in module.
     */
    public boolean initTwitter() {
        // Unlike the other init methods this has no condition, so it always returns true.
        twitterHelper = new TwitterSignIn(callbacks);
        return true;
    }

    /**
     * Initialize the Samsung Single-Sign-On module.
     */
    public boolean initSamsung() {
        // Requires the package com.osp.app.signin to be installed, since startLogin's Samsung
        // branch launches an activity in that package.
        if (ssoEnabled && ViewUtil.isAppInstalled(activity, "com.osp.app.signin")) {
            samsungHelper = new SamsungSignIn(callbacks);
            return true;
        }

        return false;
    }

    /**
     * Records the tap first, then stops and logs a no_network error event if the no-network dialog
     * is shown. Each case starts an external activity or SDK flow whose result has to come back
     * through handleActivityResult to reach the listener.
     */
    public void startLogin(LoginHelper.LoginService loginService, boolean isSignup, boolean isDarkTheme, String url) {
        FirstLaunch.trackTapAction(isSignup, url, loginService);
        if (FirstLaunch.showNoNetworkDialog(activity)) {
            LoginHelper.logErrorEvent(UsageEvent.EventDataType.no_network.name(), loginService,
                    isDarkTheme);
            return;
        }

        switch (loginService) {
            case facebookaccountkit:
                // A new request replaces any earlier one, so only the latest request code and
                // listener are matched when the result returns.
                AccountKitRequest request = accountKitRequest = new AccountKitRequest();
                request.listener = callbacks;
                Activity activity = this.activity;
                // When com.facebook.accountkit.b_2.e() is non-null, b_2.c() runs before the new
                // login is configured.
                if (com.facebook.accountkit.b_2.e() != null) {
                    com.facebook.accountkit.b_2.c();
                }

                // Configures a phone-number login with the TOKEN response type and the APP_NAME
                // title; handleActivityResult later reads the code from the token in the returned
                // result.
                com.facebook.accountkit.ui.a_2.a_3 configurationBuilder = new com.facebook.accountkit.ui.a_2.a_3(x.PHONE, AccountKitActivity.a_2.TOKEN);
                AccountKitActivity.b_2 titleType = AccountKitActivity.b_2.APP_NAME;
                if(titleType != null) {
                    configurationBuilder.n = titleType;
                }
                com.facebook.accountkit.ui.a_2 configuration = new com.facebook.accountkit.ui.a_2(configurationBuilder.a,
                        configurationBuilder.b, configurationBuilder.c, configurationBuilder.d, configurationBuilder.e,
                        configurationBuilder.f, configurationBuilder.g, configurationBuilder.h, configurationBuilder.i,
                        configurationBuilder.j, configurationBuilder.k, configurationBuilder.l, configurationBuilder.m,
                        configurationBuilder.n, (byte) 0);
                // The request code, 134, comes from AccountKitRequest, and it is the value
                // handleActivityResult compares against.
                activity.startActivityForResult(new Intent(activity, AccountKitActivity.class).putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", configuration), request.requestCode);
                this.activity.overridePendingTransition(R.anim.slide_in_from_end, R.anim.slide_out_to_end);
                break;
            case google:
                // Signs out and revokes any earlier token before launching the sign-in intent,
                // whose result returns with signInRequestCode, 131.
                GoogleSignInHelper googleHelper = this.googleHelper;
                FlipboardActivity activity1 = this.activity;
                googleHelper.signOutAndRevoke(activity1);
                Intent signInIntent = com.google.android.gms.auth.api.a_2.k.a(googleHelper.apiClient);
                activity1.startActivityForResult(signInIntent, googleHelper.signInRequestCode);
                break;
            case facebook:
                FacebookSignIn facebookHelper = this.facebookHelper;
                FlipboardActivity activity2 = this.activity;
                // The callback is registered with facebookHelper's callbackManager before the
                // login starts with facebookHelper.permissions. handleActivityResult offers every
                // result to that callbackManager first.
                FacebookSignIn.LoginCallback callback = new FacebookSignIn.LoginCallback(facebookHelper);

                com.facebook.d.l.a().a(facebookHelper.callbackManager, callback);
                com.facebook.d.l.a().a(activity2, facebookHelper.permissions);
                break;
            case twitter:
                TwitterSignIn signIn = this.twitterHelper;
                FlipboardActivity activity3 = this.activity;
                com.twitter.sdk.android.core.identity.i authClient = signIn.authClient;
                TwitterSignIn.TwitterAuthCallback callback1 = new TwitterSignIn.TwitterAuthCallback(signIn, activity3);
                if (activity3 == null) {
                    throw new IllegalArgumentException("Activity must not be null.");
                }

                // A finishing activity only produces a log line, and no callback fires in that
                // case.
                if (activity3.isFinishing()) {
                    io.fabric.sdk.android.c_2.b().c("Twitter", "Cannot authorize, activity is finishing.", null);
                } else {
                    // The login impression event is built and handed to scribeService only when
                    // k.a is non-null; authorization goes ahead either way.
                    com.twitter.sdk.android.core.internal.scribe.a_2 scribeService = k.a;
                    if (scribeService != null) {
                        com.twitter.sdk.android.core.internal.scribe.c_2.a_2 eventBuilder = new com.twitter.sdk.android.core.internal.scribe.c_2.a_2();
                        eventBuilder.a = "android";
                        eventBuilder.b = "login";
                        eventBuilder.c = "";
                        eventBuilder.d = "";
                        eventBuilder.e = "";
                        eventBuilder.f = "impression";
                        scribeService.a(eventBuilder.a());
                    }

                    // The single sign-on attempt and the OAuth attempt both report through this
                    // one wrapper around callback1.
                    com.twitter.sdk.android.core.identity.i.b_2 callbackWrapper = new com.twitter.sdk.android.core.identity.i.b_2(authClient.b, callback1);
                    PackageManager packageManager = activity3.getPackageManager();
                    boolean authorized;
                    // Single sign-on through an installed Twitter app, depending on the signature checks
                    if ((com.twitter.sdk.android.core.identity.g.a(packageManager, "com.twitter.android",
                            "3082025d308201c6a00302010202044bd76cce300d06092a864886f70d01010505003073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e6420526563686973301e170d3130303432373233303133345a170d3438303832353233303133345a3073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e642052656368697330819f300d06092a864886f70d010101050003818d003081890281810086233c2e51c62232d49cc932e470713d63a6a1106b38f9e442e01bc79ca4f95c72b2cb3f1369ef7dea6036bff7c4b2828cb3787e7657ad83986751ced5b131fcc6f413efb7334e32ed9787f9e9a249ae108fa66009ac7a7932c25d37e1e07d4f9f66aa494c270dbac87d261c9668d321c2fba4ef2800e46671a597ff2eac5d7f0203010001300d06092a864886f70d0101050500038181003e1f01cb6ea8be8d2cecef5cd2a64c97ba8728aa5f08f8275d00508d64d139b6a72c5716b40a040df0eeeda04de9361107e123ee8d3dc05e70c8a355f46dbadf1235443b0b214c57211afd4edd147451c443d49498d2a7ff27e45a99c39b9e47429a1dae843ba233bf8ca81296dbe1dc5c5434514d995b0279246809392a219b")
                            || com.twitter.sdk.android.core.identity.g.a(packageManager,
                            "com.twitter.android.beta",
                            "308203523082023aa00302010202044fd0006b300d06092a864886f70d0101050500306b310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130754776974746572310f300d060355040b13064d6f62696c65311430120603550403130b4a6f6e617468616e204c65301e170d3132303630373031313431395a170d3339313032343031313431395a306b310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130754776974746572310f300d060355040b13064d6f62696c65311430120603550403130b4a6f6e617468616e204c6530820122300d06092a864886f70d01010105000382010f003082010a028201010089e6cbdfed4288a9c0a215d33d4fa978a5bdd20be426ef4b497d358a9fd1c6efec9684f059f6955e60e5fda1b5910bb2d097e7421a78f9c81e95cd8ef3bf50add7f8d9f073c0478736a6c7fd38c5871559783a76420d37f3f874f2114ec02532e85587791d24037485b1b95ec8cbc75b52042867988b51c7c3589d5b5972fd20a2e8a7c9ced986873f5008a418b2921daa7cfb78afc174eecdb8a79dc0961bea9740d09c4656ac9b8c86263a788e35af1d4a3f86ce053a1aefb5369def91614a390219f896f378712376baa05934a341798950e229f4f735b86004952b259f23cc9fc3b8c1bc8171984884dc92940e91f2e9a78a84a78f0c2946b7e37bbf3b9b0203010001300d06092a864886f70d010105050003820101001cf15250365e66cc87bb5054de1661266cf87907841016b20dfa1f9f59842020cbc33f9b4d41717db0428d11696a0bade6a4950a48cc4fa8ae56c850647379a5c2d977436b644162c453dd36b7745ccb9ff0b5fc070125024de73dab6dcda5c69372e978a49865f569927199ed0f61d7cbee1839079a7da2e83f8c90f7421a8c81b3f17f1cc05d52aedac9acd6e092ffd9ad572960e779a5b91a78e1aeb2b3c7b24464bd223c745e40abd74fc586310809520d183443fcca3c6ade3be458afedbd3325df9c0e552636e35bb55b240eb8c0ba3973c4fb81213f22363be2d70e85014650c2f4fc679747a7ec31ea7b08da7dd9b9ba279a7fbbc1bd440fbe831bf4"))) {
                        io.fabric.sdk.android.c_2.b().a("Twitter", "Using SSO");
                        // Both attempts pass m.a() as their request code, and handleActivityResult
                        // compares against the same value to route the result to Twitter.
                        authorized = authClient.a.a(activity3,
                                new com.twitter.sdk.android.core.identity.g(authClient.c, callbackWrapper, m.a()));
                    } else {
                        authorized = false;
                    }
                    // authorized stays false when neither package check passes or the single
                    // sign-on attempt does not start. OAuth then runs as the fallback, and if that
                    // cannot start either, the wrapper receives an error carrying "Authorize
                    // failed.".
                    if (!authorized) {
                        io.fabric.sdk.android.c_2.b().a("Twitter", "Using OAuth");
                        if (!authClient.a.a(activity3,
                                new com.twitter.sdk.android.core.identity.d_2(authClient.c, callbackWrapper, m.a()))) {
                            callbackWrapper.a(new n("Authorize failed."));
                        }
                    }
                }
                break;
            case samsung:
                SamsungSignIn samsungHelper = this.samsungHelper;
                Activity activity4 = this.activity;
                // First of two Samsung steps. The AccountView result comes back with
                // samsungHelper.requestCode, and handleActivityResult then requests an access
                // token using tokenRequestCode.
                Intent samsungSignIn = new Intent();
                samsungSignIn.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
                samsungSignIn.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID");
                samsungSignIn.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET");
                samsungSignIn.putExtra("account_mode", "AGREE_TO_DISCLAIMER");
                samsungSignIn.putExtra("OSP_VER", "OSP_02");
                activity4.startActivityForResult(samsungSignIn, samsungHelper.requestCode);
                break;
        }

    }

    /**
     * Returns false only when initGoogle has not created the helper. It returns true when the
     * no-network dialog stops the request as well as when the lookup starts. The outcome arrives
     * asynchronously at resultListener: onCredentialSelected with a saved credential, or
     * onCredentialUnavailable(null).
     */
    public boolean retrieveCredentials(boolean isDarkTheme) {
        boolean connected = googleHelper != null;
        if (connected) {
            if (FirstLaunch.showNoNetworkDialog(activity)) {
                LoginHelper.logErrorEvent(UsageEvent.EventDataType.no_network.name(),
                        LoginHelper.LoginService.flipboard, isDarkTheme);
                return true;
            }

            final GoogleSignInHelper loginHelper1 = googleHelper;
            final FlipboardActivity activity = this.activity;
            final int id = loginHelper1.credentialRequestCode;
            // Adapts the lookup outcome to the helper's resultListener, so callers receive the
            // same callbacks as for a picker result.
            final GoogleSignInHelper.CredentialRetrieveCallback retrieveCallback = new GoogleSignInHelper.CredentialRetrieveCallback() {
                @Override
                public final void onCredentialRetrieved(LoginHelper.LoginRequest loginRequest) {
                    loginHelper1.resultListener.onCredentialSelected(loginRequest);
                }

                @Override
                public final void onNoCredential() {
                    loginHelper1.resultListener.onCredentialUnavailable(null);
                }
            };

            if (loginHelper1.apiClient == null) {
                retrieveCallback.onNoCredential();
            } else {
                com.google.android.gms.auth.api.credentials.a_2.a_3 requestBuilder = new com.google.android.gms.auth.api.credentials.a_2.a_3();
                // requestBuilder.a is set to true, which on its own satisfies the check below that
                // at least one authentication method is given.
                requestBuilder.a = true;
                if (requestBuilder.b == null) {
                    requestBuilder.b = new String[0];
                }

                if (!requestBuilder.a && requestBuilder.b.length == 0) {
                    throw new IllegalStateException("At least one authentication method must be specified");
                }

                com.google.android.gms.auth.api.credentials.a_2 request = new com.google.android.gms.auth.api.credentials.a_2(requestBuilder, (byte) 0);

                com.google.android.gms.auth.api.a_2.i.a(loginHelper1.apiClient, request)
                        .a(new com.google.android.gms.common.api.h() {
                            @Override
                            public final void a(com.google.android.gms.common.api.g result) {
                                com.google.android.gms.auth.api.credentials.b_2 credentialRequestResult = (com.google.android.gms.auth.api.credentials.b_2) result;
                                // On success the stored credential is converted as in
                                // GoogleSignInHelper.parseCredential: the first entry of
                                // credential.e, if there is one, becomes the fourth LoginRequest
                                // argument.
                                if (credentialRequestResult.g_().c()) {
                                    Credential credential = credentialRequestResult.a();
                                    String imageUrl = null;
                                    if (!credential.e.isEmpty()) {
                                        imageUrl = credential.e.get(0).c;
                                    }
                                    retrieveCallback.onCredentialRetrieved(
                                            new LoginHelper.LoginRequest(credential.b, credential.c, credential.f, imageUrl, true));
                                } else {
                                    Status status = credentialRequestResult.g_();
                                    // For status code 6, status.a is given the activity and
                                    // request code 128. If that starts, the callback returns
                                    // without notifying, and the answer arrives later through
                                    // handleActivityResult. If it throws, or the code is anything
                                    // else, the lookup ends in onNoCredential.
                                    if (status.i == 6) {
                                        try {
                                            status.a(activity, id);
                                            return;
                                        } catch (IntentSender.SendIntentException e) {
                                            // Do nothing.
                                        }
                                    }

                                    retrieveCallback.onNoCredential();
                                }
                            }
                        });
            }
        }

        return connected;
    }

    /**
     * Requires a Google helper, a non-null model and a true result from apiClient.i(). If any of
     * these fails, failureCallback.onFailure() runs at once; otherwise the save result arrives
     * asynchronously.
     */
    public void saveCredential(LoginHelper.LoginRequest model, final GoogleSignInHelper.FailureCallback failureCallback) {
        if (googleHelper != null && model != null) {
            final GoogleSignInHelper googleHelper = this.googleHelper;
            final FlipboardActivity activity = this.activity;
            String username = model.username;
            String password = model.password;
            if (googleHelper.apiClient != null && googleHelper.apiClient.i()) {
                Credential.a_2 credentialBuilder = new Credential.a_2(username);
                credentialBuilder.e = password;
                // The credential carries only the username given to the builder and the password;
                // the other builder fields are passed through as the builder holds them.
                Credential credential = new Credential(4, credentialBuilder.a, credentialBuilder.b, credentialBuilder.c, credentialBuilder.d, credentialBuilder.e, credentialBuilder.f, credentialBuilder.g, credentialBuilder.h, credentialBuilder.i, credentialBuilder.j);
                com.google.android.gms.auth.api.a_2.i.a(googleHelper.apiClient, credential)
                        .a(new com.google.android.gms.common.api.h() {
                            @Override
                            public final void a(com.google.android.gms.common.api.g result) {
                                Status saveStatus = (Status) result;
                                if (saveStatus.c()) {
                                    failureCallback.onFailure();
                                } else {
                                    // For status code 6 the callback is stored in pendingCallback
                                    // before saveStatus.a starts a flow with resolveRequestCode,
                                    // 129. handleActivityResult then runs and clears it when that
                                    // code returns. If starting throws, the stored callback is
                                    // dropped and onFailure runs here instead, so the callback
                                    // runs once on either path.
                                    if (saveStatus.i == 6) {
                                        try {
                                            googleHelper.pendingCallback = failureCallback;
                                            saveStatus.a(activity, googleHelper.resolveRequestCode);
                                            return;
                                        } catch (IntentSender.SendIntentException e) {
                                            googleHelper.pendingCallback = null;
                                        }
                                    }
                                    failureCallback.onFailure();
                                }

                            }
                        });
            } else {
                failureCallback.onFailure();
            }
        } else {
            failureCallback.onFailure();
        }
    }

    /**
     * Returns true when the result belonged to a sign-in flow, and false when no branch matched.
     * Facebook's callbackManager sees every result first. Only when it declines, or Facebook was
     * not set up, are request codes compared, in the order Google, Account Kit, Twitter, Samsung,
     * so the codes must not overlap.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if ((facebookHelper == null || !facebookHelper.callbackManager.a(requestCode, resultCode, data))) {
            if (googleHelper != null) {
                GoogleSignInHelper googleHelper = this.googleHelper;
                FlipboardActivity activity = this.activity;
                if (requestCode == googleHelper.credentialRequestCode) {
                    // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. A picked credential is
                    // flagged fromCredentialPicker before it is passed on, and an unreadable
                    // Intent falls back to onCredentialUnavailable(null). Result codes other than
                    // -1, 1001 and 0 notify nothing but still return true.
                    if (resultCode == -1) {
                        LoginHelper.LoginRequest loginRequest = GoogleSignInHelper.parseCredential(data);
                        if (loginRequest != null) {
                            loginRequest.fromCredentialPicker = true;
                            googleHelper.resultListener.onCredentialSelected(loginRequest);
                        } else {
                            googleHelper.resultListener.onCredentialUnavailable(null);
                        }
                    } else if (resultCode == 1001) {
                        googleHelper.resultListener.onCredentialUnavailable(null);
                    } else if (resultCode == 0) {
                        googleHelper.resultListener.onLoginError(LoginHelper.LoginService.flipboard);
                    }
                    return true;
                } else if (requestCode == googleHelper.saveRequestCode) {
                    // Even a successful result is reported through onCredentialUnavailable,
                    // carrying the parsed credential or null.
                    if (resultCode == -1) {
                        googleHelper.resultListener.onCredentialUnavailable(GoogleSignInHelper.parseCredential(data));
                    } else {
                        googleHelper.resultListener.onCredentialUnavailable(null);
                    }
                    return true;
                } else if (requestCode == googleHelper.resolveRequestCode) {
                    // Whatever the result code, the stored save callback runs once and is cleared,
                    // so a second result with this code does nothing.
                    if (googleHelper.pendingCallback != null) {
                        googleHelper.pendingCallback.onFailure();
                        googleHelper.pendingCallback = null;
                    }
                    return true;
                } else if (requestCode == googleHelper.signInRequestCode) {
                    if (resultCode == -1) {
                        // Successful sign-in data is processed by GoogleSignInResultTask, handed
                        // to FlipboardManager.observableOnIo, rather than within this call. A
                        // cancelled sign-in reports onLoginCancelled for google, and other codes
                        // report nothing.
                        FlipboardManager.observableOnIo(new GoogleSignInResultTask(googleHelper, data, activity));
                    } else if (resultCode == 0) {
                        googleHelper.listener.onLoginCancelled(LoginHelper.LoginService.google);
                    }
                    return true;
                }
            }

            if (accountKitRequest != null) {
                AccountKitRequest accountKitRequest = this.accountKitRequest;
                if (requestCode == accountKitRequest.requestCode) {
                    // Any result code other than 0 is checked for a token. authCode is taken only
                    // when the parcelled result's b() returns null and c() returns false. A
                    // missing result or token ends in an empty_token login error.
                    if (resultCode == 0) {
                        accountKitRequest.listener.onLoginCancelled(LoginHelper.LoginService.facebookaccountkit);
                    } else {
                        String authCode = null;
                        if (data != null) {
                            com.facebook.accountkit.e_2 loginResult = data.getParcelableExtra("account_kit_log_in_result");
                            if (loginResult != null && (loginResult.b() == null && !loginResult.c())) {
                                com.facebook.accountkit.a_2 token = loginResult.a();
                                authCode = token != null ? token.d : null;
                            }
                        }

                        if (authCode != null) {
                            accountKitRequest.listener.onLoginSuccess("facebookaccountkit", authCode, null);
                        } else {
                            accountKitRequest.listener.onLoginError("facebookaccountkit", null, UsageEvent.EventDataType.empty_token.name());
                        }
                    }
                    return true;
                }
            }

            if (twitterHelper != null) {
                TwitterSignIn twitterHelper = this.twitterHelper;
                // m.a() is the request code that both Twitter attempts in startLogin used. When
                // authClient.a.a() returns false the result is only logged. The stored handler is
                // cleared only when it accepts the result, and the result counts as handled in
                // every case.
                if (m.a() == requestCode) {
                    com.twitter.sdk.android.core.identity.i authClient = twitterHelper.authClient;
                    io.fabric.sdk.android.c_2.b().a("Twitter", "onActivityResult called with " + requestCode + " " + resultCode);
                    if (!authClient.a.a()) {
                        io.fabric.sdk.android.c_2.b().c("Twitter", "Authorize not in progress", null);
                    } else {
                        com.twitter.sdk.android.core.identity.a_2 authHandler = authClient.a.a.get();
                        if (authHandler != null && authHandler.a(requestCode, resultCode, data)) {
                            authClient.a.a.set(null);
                        }
                    }
                    return true;
                }
            }

            if (samsungHelper != null) {
                SamsungSignIn samsungHelper = this.samsungHelper;
                Activity activity = this.activity;
                if (requestCode == samsungHelper.requestCode) {
                    // A -1 result whose is_agree_to_disclaimer extra is true starts the token
                    // request with tokenRequestCode and the four extra column names. A -1 result
                    // without that flag, or any code other than -1 and 0, ends in a login error
                    // with a localized message and a reason key.
                    if (resultCode == -1) {
                        if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                            String[] addColumnNames = new String[]{"api_server_url", "auth_server_url", "login_id", "login_id_type"};
                            Intent samsungSignIn = new Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
                            samsungSignIn.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID");
                            samsungSignIn.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET");
                            samsungSignIn.putExtra("additional", addColumnNames);
                            activity.startActivityForResult(samsungSignIn, samsungHelper.tokenRequestCode);
                        } else {
                            samsungHelper.listener.onLoginError("samsung",
                                    activity.getString(R.string.samsung_sso_error_need_authorize_flipboard),
                                    "need_agree_to_disclaimer");
                        }
                    } else if (resultCode == 0) {
                        samsungHelper.listener.onLoginCancelled(LoginHelper.LoginService.samsung);
                    } else {
                        samsungHelper.listener.onLoginError("samsung",
                                activity.getString(R.string.samsung_sso_error_not_logged_in_samsung),
                                "not_logged_in_to_samsung_account");
                    }
                    return true;
                } else if (requestCode == samsungHelper.tokenRequestCode) {
                    if (resultCode == -1) {
                        String authToken = data != null ? data.getStringExtra("access_token") : null;
                        if (authToken != null) {
                            String apiServerUrl;
                            if (data == null) {
                                apiServerUrl = null;
                            } else {
                                apiServerUrl = data.getStringExtra("api_server_url");
                                if (apiServerUrl != null && !apiServerUrl.startsWith("http")) {
                                    apiServerUrl = "https://" + apiServerUrl;
                                }
                            }
                            samsungHelper.listener.onLoginSuccess("samsung", authToken, apiServerUrl);
                        } else {
                            samsungHelper.listener.onLoginError("samsung", null, UsageEvent.EventDataType.empty_token.name());
                        }
                    } else if (resultCode == 0) {
                        // Result codes other than -1 and 0 produce no callback but still count as
                        // handled.
                        samsungHelper.listener.onLoginCancelled(LoginHelper.LoginService.samsung);
                    }
                    return true;
                }
            }

            // No provider claimed the request code, so false tells the calling activity this was
            // not a sign-in result.
            return false;
        }

        // Reached when Facebook's callbackManager accepted the result.
        return true;

    }
}
