// Stand-in: scrambled name for the Facebook SDK's com.facebook.login.LoginManager (stood in: Facebook's
// sign-in service can't be reached from here). A login answers as Facebook would for one local account,
// without a network or an activity: every permission asked for is granted, added to those of the current
// token, under a token made up on the device. The result reaches the registered callback on the main thread,
// as the SDK's does.
package com.facebook.d;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class l {
    /** The one local account's user id, and the token it logs in with. */
    static final String LOCAL_USER_ID = "100000000000001";
    static final String LOCAL_TOKEN = "local-facebook-token-" + LOCAL_USER_ID;
    private static final List<String> OTHER_PUBLISH_PERMISSIONS = Arrays.asList("ads_management", "create_event", "rsvp_event");
    private static final l INSTANCE = new l();

    /** The current access token (AccessToken.getCurrentAccessToken()), null when logged out. */
    private static com.facebook.a currentToken;

    private com.facebook.g<n> callback;

    private l() {
    }

    /** getInstance(). */
    public static l a() {
        return INSTANCE;
    }

    /** logOut(): forgets the current access token. */
    public static synchronized void b() {
        currentToken = null;
    }

    /** isPublishPermission(String). */
    public static boolean a(String permission) {
        return permission != null
                && (permission.startsWith("publish") || permission.startsWith("manage") || OTHER_PUBLISH_PERMISSIONS.contains(permission));
    }

    /** validateReadPermissions(Collection): a read request may carry no publish permission. */
    public static void a(Collection<String> permissions) {
        if (permissions == null) {
            return;
        }
        for (String permission : permissions) {
            if (a(permission)) {
                throw new com.facebook.i(String.format("Cannot pass a publish or manage permission (%s) to a request for read authorization", permission));
            }
        }
    }

    /** registerCallback(CallbackManager, FacebookCallback). */
    public void a(com.facebook.e_2 callbackManager, com.facebook.g<?> loginCallback) {
        @SuppressWarnings("unchecked")
        com.facebook.g<n> typed = (com.facebook.g<n>) loginCallback;
        this.callback = typed;
    }

    /** createLoginRequest(Collection). */
    public i.c_2 b(Collection<String> permissions) {
        return new i.c_2(permissions);
    }

    /** startLogin(StartActivityDelegate, LoginClient.Request). */
    public void a(b_2 startActivityDelegate, i.c_2 request) {
        login(request);
    }

    /** logInWithReadPermissions(Activity, Collection). */
    public void a(android.app.Activity activity, Collection<String> permissions) {
        a(permissions);
        login(b(permissions));
    }

    private void login(i.c_2 request) {
        final com.facebook.a token;
        synchronized (l.class) {
            Set<String> granted = new HashSet<String>(request.permissions);
            if (currentToken != null) {
                granted.addAll(currentToken.b);
            }
            currentToken = new com.facebook.a(LOCAL_TOKEN, granted);
            token = currentToken;
        }
        final com.facebook.g<n> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.a(new n(token));
                }
            });
        }
    }

    /** LoginManager.FragmentStartActivityDelegate: starts the login from a fragment. */
    public static final class b_2 {
        final com.facebook.c.j fragment;

        public b_2(com.facebook.c.j fragment) {
            this.fragment = fragment;
        }
    }
}
