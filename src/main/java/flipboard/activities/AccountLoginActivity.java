/*
 * Runs the login screen in one of two modes, sign in or create account, which onCreate reads from
 * the intent extras. The username and password form and each provider button lead to a login. A
 * provider's token comes back through the SignInListener callbacks and is exchanged with
 * FlipboardManager. In sign-in mode, saved credentials are fetched first, and a picked one fills
 * the form and logs in at once. Every path ends in a LoginListener, which on the UI thread either
 * shows the error or sets the result and finishes.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginRequestCallback;
import flipboard.service.signin.GoogleSignInHelper;
import flipboard.service.signin.SignInListener;
import flipboard.service.signin.SignInManager;
import flipboard.toolbox.DataObservable;
import flipboard.util.FirstLaunch;
import flipboard.util.LoginHelper;

/**
 * The login screen: a username (or email) and password form that logs in to the app's own account,
 * and the sign-in providers that SignInManager offers. A provider's token goes to the server, whose
 * user becomes the app's user. The screen closes with RESULT_OK once the user has changed; an error
 * shows its message and the screen stays.
 */
public class AccountLoginActivity extends FlipboardActivity implements SignInListener, GoogleSignInHelper.CredentialResultListener {
    static final String EXTRA_SIGN_IN = "extra_sign_in";
    static final String EXTRA_DARK_THEME = "extra_dark_theme";
    static final String EXTRA_NAV_FROM = "extra_nav_from";
    public static final String EXTRA_EXISTING_ACCOUNT = "logged_into_existing_account";

    SignInManager signInManager;
    boolean signIn;
    boolean darkTheme;
    String navFrom;
    EditText usernameView;
    EditText passwordView;
    TextView errorView;

    /** Opens the screen to sign in (true) or to create an account (false). */
    public static void start(Context context, boolean signIn, String navFrom) {
        Intent intent = createIntent(context, signIn, false, navFrom);
        // Starting an activity from a context that is not an Activity (a service or the
        // application) needs a new task, so the flag is added only then.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The caller's onActivityResult gets RESULT_OK, with EXTRA_EXISTING_ACCOUNT telling a password
     * login from a provider login.
     */
    public static void startForResult(Activity activity, boolean signIn, boolean darkTheme, String navFrom, int requestCode) {
        activity.startActivityForResult(createIntent(activity, signIn, darkTheme, navFrom), requestCode);
    }

    static Intent createIntent(Context context, boolean signIn, boolean darkTheme, String navFrom) {
        return new Intent(context, AccountLoginActivity.class)
                .putExtra(EXTRA_SIGN_IN, signIn)
                .putExtra(EXTRA_DARK_THEME, darkTheme)
                .putExtra(EXTRA_NAV_FROM, navFrom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login);
        Intent intent = getIntent();
        // A missing extra means sign-in mode and the light theme.
        signIn = intent.getBooleanExtra(EXTRA_SIGN_IN, true);
        darkTheme = intent.getBooleanExtra(EXTRA_DARK_THEME, false);
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM);

        ((TextView) findViewById(R.id.account_login_title)).setText(signIn ? R.string.account_login_title : R.string.create_account_prompt_title);
        usernameView = (EditText) findViewById(R.id.account_login_username);
        passwordView = (EditText) findViewById(R.id.account_login_password);
        errorView = (TextView) findViewById(R.id.account_login_error);
        // The form signs in to an existing account; a new one is made only through a provider.
        int form = signIn ? View.VISIBLE : View.GONE;
        usernameView.setVisibility(form);
        passwordView.setVisibility(form);
        findViewById(R.id.account_login_button).setVisibility(form);
        findViewById(R.id.account_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(new LoginHelper.LoginRequest(usernameView.getText().toString(), null, passwordView.getText().toString(), null, false));
            }
        });

        // Each init call's result decides whether that provider's button shows.
        signInManager = new SignInManager(this, false, this);
        setupProvider(R.id.account_login_google, LoginHelper.LoginService.google, signInManager.initGoogle(this));
        setupProvider(R.id.account_login_facebook, LoginHelper.LoginService.facebook, signInManager.initFacebook());
        setupProvider(R.id.account_login_twitter, LoginHelper.LoginService.twitter, signInManager.initTwitter());
        // Usage tracking of entering the screen, paired with the trackExit calls in LoginListener.
        FirstLaunch.trackEnter(false, signIn, navFrom, "login");
        if (signIn) {
            // Only sign-in mode looks for saved credentials; the answer comes back through
            // onCredentialSelected or onCredentialUnavailable.
            signInManager.retrieveCredentials(darkTheme);
        }
    }

    /** A provider's button starts its login, and shows only when the provider is there. */
    private void setupProvider(int buttonId, final LoginHelper.LoginService service, boolean available) {
        View button = findViewById(buttonId);
        button.setVisibility(available ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An earlier error is cleared before a new attempt.
                showError(null);
                // The mode is passed inverted, so this argument is true in create-account mode.
                signInManager.startLogin(service, !signIn, darkTheme, navFrom);
            }
        });
    }

    void login(final LoginHelper.LoginRequest request) {
        showError(null);
        // The request stays with the listener, so a successful password login can offer its
        // credential for saving and report an existing account.
        FlipboardManager.instance.login(request.username, request.password, new LoginListener(LoginHelper.LoginService.flipboard, request));
    }

    void showError(String message) {
        // A null message empties and hides the error line, which is how each new attempt clears
        // it.
        errorView.setText(message);
        errorView.setVisibility(message != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SignInManager gets the first look at every result, since provider flows come back here;
        // only codes it does not claim reach FlipboardActivity's result callbacks.
        if (!signInManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoginSuccess(String service, String token, String apiServerUrl) {
        // A null request marks this as a provider login: on success no credential is saved, and
        // EXTRA_EXISTING_ACCOUNT is false.
        FlipboardManager.instance.loginWithToken(service, token,
                new LoginRequestCallback(new LoginListener(LoginHelper.LoginService.valueOf(service), null)));
    }

    @Override
    public void onLoginError(String service, String message, String errorType) {
        LoginHelper.logErrorEvent(errorType, LoginHelper.LoginService.valueOf(service), darkTheme);
        // The provider's own message wins; without one, the generic login error shows.
        showError(message != null ? message : getString(R.string.generic_login_err_msg));
    }

    /**
     * A cancelled provider flow leaves the screen as it was, with no error.
     */
    @Override
    public void onLoginCancelled(LoginHelper.LoginService service) {
    }

    @Override
    public void onCredentialSelected(LoginHelper.LoginRequest loginRequest) {
        // The picked credential is shown in the form before the login runs with it.
        usernameView.setText(loginRequest.username);
        passwordView.setText(loginRequest.password);
        login(loginRequest);
    }

    @Override
    public void onCredentialUnavailable(LoginHelper.LoginRequest loginRequest) {
        // The request may be null; when there is one, only the username is filled in and the
        // password is left for the user.
        if (loginRequest != null) {
            usernameView.setText(loginRequest.username);
        }
    }

    @Override
    public void onLoginError(LoginHelper.LoginService service) {
        // This overload has no message of its own, so the generic error always shows.
        showError(getString(R.string.generic_login_err_msg));
    }

    /**
     * Hears how a login ended: on success the account observers hear of a created account (create
     * mode), a password login's credential is offered to Smart Lock and the screen closes with its
     * result; on failure the message shows.
     */
    class LoginListener implements DataObservable<FlipboardManager, FlipboardManager.LoginStatus, String> {
        final LoginHelper.LoginService service;
        /**
         * Null for provider logins; set for logins from the form or a picked credential.
         */
        final LoginHelper.LoginRequest request;

        LoginListener(LoginHelper.LoginService service, LoginHelper.LoginRequest request) {
            this.service = service;
            this.request = request;
        }

        @Override
        public void onChanged(FlipboardManager source, final FlipboardManager.LoginStatus status, final String message) {
            // The login status may arrive off the main thread, and the views and finish() must be
            // touched on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status != FlipboardManager.LoginStatus.SUCCEEDED) {
                        LoginHelper.logErrorEvent("login_failed", service, darkTheme);
                        // The last argument is 0 on failure and 1 on success; request != null
                        // tells a password login from a provider login.
                        FirstLaunch.trackExit(false, navFrom, "login", service, request != null, request, 0);
                        showError(message != null ? message : getString(R.string.generic_login_err_msg));
                        return;
                    }
                    FirstLaunch.trackExit(false, navFrom, "login", service, request != null, request, 1);
                    // In create-account mode, account observers are told of the new account with
                    // the current user.
                    if (!signIn) {
                        FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_CREATED, FlipboardManager.instance.getUser());
                    }
                    // Provider logins have no password to save, and a credential from the picker
                    // is already saved, so both close at once.
                    if (request == null || request.fromCredentialPicker) {
                        finishWithResult();
                        return;
                    }
                    // The save is handed to SignInManager; when it fails, the screen still closes
                    // with its result.
                    signInManager.saveCredential(request, new GoogleSignInHelper.FailureCallback() {
                        @Override
                        public void onFailure() {
                            finishWithResult();
                        }
                    });
                }
            });
        }

        void finishWithResult() {
            // Guards against a second call once the screen is finishing, so the result is not set
            // again.
            if (isFinishing()) {
                return;
            }
            // Example: a form login gives EXTRA_EXISTING_ACCOUNT true (request non-null), and a
            // provider login gives false.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EXISTING_ACCOUNT, request != null));
            finish();
        }
    }
}
