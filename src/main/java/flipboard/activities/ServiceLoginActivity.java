/*
 * One path is chosen in onCreate from the service's config and name. An xauth service gets a local
 * form, Facebook gets a fragment, and Google and Twitter go through a SignInManager that reports
 * back through the SignInListener methods below. Results from providers are passed through
 * onActivityResult to that manager. Both the xauth form and onLoginSuccess end in onLinked, which
 * links the account at the server and closes the screen with RESULT_OK, while every error or
 * cancel only closes it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.signin.SignInListener;
import flipboard.service.signin.SignInManager;
import flipboard.util.LoginHelper;
import flipboard.util.NavigationHelper;

/**
 * The screen where the user logs in to a service (extra "service"), opened when a service asks
 * for a new login or an account is added. Facebook signs in through FacebookAuthenticateFragment;
 * Google and Twitter through their SignInManager providers. The service's token is linked to the
 * signed-in user at the server, and the screen answers RESULT_OK (and, with viewSectionAfterSuccess, opens
 * the section of extra "sid", the one that asked for the sign-in again). A service whose authenticationMode
 * is xauth asks its username and password and signs in through the server (FlapApi.xauthLogin). Any
 * other service closes the screen.
 */
public class ServiceLoginActivity extends FlipboardActivity implements SignInListener {
    /**
     * Stays null on the xauth and Facebook paths, which is why onActivityResult checks it first.
     */
    private SignInManager signInManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String service = getIntent().getStringExtra("service");
        ConfigService config = FlipboardManager.getConfigService(service);
        // Checked before the saved-state test, so the form is rebuilt after the activity is
        // recreated. A service with no config falls through to the name checks.
        if (config != null && "xauth".equals(config.authenticationMode)) {
            showXauthForm(config);
            return;
        }
        // After recreation the fragment manager restores the Facebook fragment itself, and adding
        // it again would stack a second one.
        if (savedInstanceState != null && "facebook".equals(service)) {
            return;
        }
        if ("facebook".equals(service)) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("fragmentAction", FacebookAuthenticateFragment.LoginAction.ADD_TO_EXISTING_ACCOUNT);
            arguments.putBoolean("openNewSessionOnCreate", true);
            FacebookAuthenticateFragment fragment = new FacebookAuthenticateFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            return;
        }
        signInManager = new SignInManager(this, false, this);
        // Init runs on every creation, so a recreated screen still has a manager to take the
        // provider's result. The login itself starts only on first creation, so a restore does not
        // start a second sign-in.
        if ("google".equals(service) && signInManager.initGoogle(null)) {
            if (savedInstanceState == null) {
                signInManager.startLogin(LoginHelper.LoginService.google, false, false, getIntent().getStringExtra("extra_nav_from"));
            }
        } else if ("twitter".equals(service) && signInManager.initTwitter()) {
            if (savedInstanceState == null) {
                signInManager.startLogin(LoginHelper.LoginService.twitter, false, false, getIntent().getStringExtra("extra_nav_from"));
            }
        } else {
            // Reached for any other service, and also when a provider's init returns false.
            finish();
        }
    }

    /** The service's username and password form: signing in links the account, a refusal shows the server's message. */
    private void showXauthForm(final ConfigService config) {
        setContentView(R.layout.account_login);
        ((TextView) findViewById(R.id.account_login_title)).setText(config.getName());
        // The provider sign-in buttons are hidden because this form only takes a username and
        // password.
        for (int provider : new int[]{R.id.account_login_facebook, R.id.account_login_google, R.id.account_login_twitter}) {
            findViewById(provider).setVisibility(View.GONE);
        }
        final TextView error = (TextView) findViewById(R.id.account_login_error);
        findViewById(R.id.account_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ((EditText) findViewById(R.id.account_login_username)).getText().toString();
                String password = ((EditText) findViewById(R.id.account_login_password)).getText().toString();
                FlipboardManager.instance.xauthLogin(config, username, password, new FlapApi.LoginCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        onLinked(config.id, userInfo);
                    }

                    @Override
                    public void onFailure(int flapErrorCode, int loginDetailsError, final String message) {
                        // The view update is posted to the UI thread, since views may only be
                        // changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                error.setText(message);
                                error.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        });
    }

    private void onLinked(final String service, UserInfo userInfo) {
        // On a failed link this goes through onLoginError, which closes the screen without setting
        // a result.
        FlipboardManager.instance.linkService(service, userInfo, "social_login", new FlapApi.Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo linked) {
                String sid = getIntent().getStringExtra("sid");
                // Opening the section needs both a section id and the flag, so a missing sid skips
                // it quietly.
                if (sid != null && getIntent().getBooleanExtra("viewSectionAfterSuccess", false)) {
                    startActivity(NavigationHelper.createSectionIntent(ServiceLoginActivity.this, sid, "relogin"));
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String message) {
                onLoginError(service, message, null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (signInManager == null || !signInManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoginSuccess(final String service, String token, String apiServerUrl) {
        // The provider's token is exchanged for the user at the server, and only then linked.
        FlipboardManager.instance.loginWithToken(service, token, new FlapApi.Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                onLinked(service, userInfo);
            }

            @Override
            public void onError(String message) {
                onLoginError(service, message, null);
            }
        });
    }

    @Override
    public void onLoginError(String service, String message, String errorType) {
        // No result is set here, so the caller gets RESULT_CANCELED, and ReadLaterActivity stays
        // open.
        finish();
    }

    @Override
    public void onLoginCancelled(LoginHelper.LoginService service) {
        // As with an error, the caller sees RESULT_CANCELED.
        finish();
    }
}
