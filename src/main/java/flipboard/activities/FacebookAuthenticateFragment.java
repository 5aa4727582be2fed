/*
 * Headless fragment that runs the Facebook permission flow and turns its result into a Flipboard
 * login. onCreateView reads the arguments, forces the relogin settings for
 * RELOGIN_TO_FACEBOOK_SERVICE, and may start requestPermissions at once. Each result arrives in
 * a(Object), which checks the granted permissions and either asks for publish permissions next or
 * calls loginWithFacebook. That method shows a loading dialog and calls loginWithToken, whose
 * callback refreshes Facebook sections, links the service and finishes the host activity when
 * configured. loginInProgress stops a second result from starting another login while one is
 * running.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.model.UserInfo;
import flipboard.service.AppConfig;
import flipboard.service.ComposeCallback;
import flipboard.service.DialogHelper;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.CollectionUtil;
import flipboard.util.Log2;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives Facebook login for a Flipboard account. It asks for read permissions, optionally publish
 * permissions after that, and then passes the resulting token to loginToService. The arguments in
 * getArguments() configure the flow.
 */
public final class FacebookAuthenticateFragment extends android.support.v4.app.Fragment implements com.facebook.g {
    public static final Log2 log = Log2.getLogger("servicelogin");
    /**
     * Set from the arguments or forced by relogin; when true, a read-only grant leads to a second
     * request for publish permissions instead of a login.
     */
    private boolean getAllPermissions;
    /**
     * When true, requestPermissions asks for publish permissions even before read permissions are
     * known.
     */
    private boolean requestingPublishPermissions;
    private boolean openNewSessionOnCreate;
    private boolean hasReadPermissions;
    /**
     * True only for the relogin action, until a grant arrives without publish permissions. While
     * it is true, a grant with both sets reports errorMessage through loginCallback instead of
     * logging in.
     */
    private boolean reloginToFacebook;
    private com.facebook.e_2 callbackManager;
    LoginAction fragmentAction;
    boolean finishActivityOnComplete;
    boolean startSectionAfterSuccess;
    Section section;
    public String errorMessage;
    public final FlipboardManager flipboardService = FlipboardManager.instance;
    /**
     * Both lists come from comma-separated config values, so a value "x,y" yields two entries;
     * they are fixed when the fragment is constructed.
     */
    private final List<String> readPermissions = CollectionUtil.asList(AppConfig.get().FacebookSingleSignOnReadPermissions.split(","));
    private final List<String> publishPermissions = CollectionUtil.asList(AppConfig.get().FacebookSingleSignOnPublishPermissions.split(","));
    /**
     * Set before loginWithToken and cleared in both of its callbacks; a(Object) ignores results
     * while it is set.
     */
    AtomicBoolean loginInProgress = new AtomicBoolean();
    public ComposeCallback loginCallback = null;

    public enum LoginAction {
        ADD_TO_EXISTING_ACCOUNT,
        RELOGIN_TO_FACEBOOK_SERVICE
    }

    /**
     * Checks the result's collection against both permission lists. With both lists granted, a
     * normal flow calls loginWithFacebook, while a relogin that still has reloginToFacebook set
     * passes errorMessage to loginCallback when one exists. With only read permissions granted,
     * reloginToFacebook is cleared; getAllPermissions then triggers the publish request, and
     * otherwise the login goes ahead. Without read permissions, the login proceeds only when
     * getAllPermissions is false. Null results are ignored.
     */
    @Override
    public final void a(Object obj) {
        com.facebook.d.n loginResult = (com.facebook.d.n) obj;
        if (!this.loginInProgress.get()) {
            if (loginResult != null && loginResult.a != null) {
                this.hasReadPermissions = loginResult.a.b.containsAll(this.readPermissions);
                boolean containsAll = loginResult.a.b.containsAll(this.publishPermissions);
                if (this.hasReadPermissions) {
                    if (containsAll) {
                        if (!this.reloginToFacebook || this.fragmentAction != LoginAction.RELOGIN_TO_FACEBOOK_SERVICE) {
                            log.info("FacebookAuthenticateFragment - Both permissions set, attempting to connect with Flipboard services");
                            loginWithFacebook(loginResult.a.d);
                        } else if (this.loginCallback != null) {
                            this.loginCallback.onError(this.errorMessage);
                        }
                    } else {
                        this.reloginToFacebook = false;
                        if (this.getAllPermissions) {
                            log.info("FacebookAuthenticateFragment - Closing Read Permission session and starting Publish Permission session");
                            requestPermissions();
                            return;
                        }
                        log.info("FacebookAuthenticateFragment - Read permissions are set, this is all we need right now");
                        loginWithFacebook(loginResult.a.d);
                    }
                } else if (!this.getAllPermissions) {
                    loginWithFacebook(loginResult.a.d);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        com.facebook.d.l.a();
        com.facebook.d.l.b();
        // callbackManager must exist before onActivityResult forwards results to it.
        this.callbackManager = new com.facebook.c.e_2();
        com.facebook.d.l.a().a(this.callbackManager, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing keys default to starting a section and finishing the activity after success, and
        // to neither opening a session nor asking for all permissions; a missing errorMessage
        // becomes "".
        if (getArguments() != null) {
            this.fragmentAction = (LoginAction) getArguments().getSerializable("fragmentAction");
            this.startSectionAfterSuccess = getArguments().getBoolean("startSectionAfterSuccess", true);
            this.finishActivityOnComplete = getArguments().getBoolean("finishActivityOnComplete", true);
            this.openNewSessionOnCreate = getArguments().getBoolean("openNewSessionOnCreate", false);
            this.getAllPermissions = getArguments().getBoolean("getAllPermissions", false);
            this.requestingPublishPermissions = getArguments().getBoolean("requestingPublishPermissions", false);
            this.errorMessage = getArguments().getString("errorMessage");
            if (this.errorMessage == null) {
                this.errorMessage = "";
            }
        }
        // Relogin overrides the arguments: it asks for all permissions at once, keeps the host
        // activity open and starts no section.
        if (this.fragmentAction == LoginAction.RELOGIN_TO_FACEBOOK_SERVICE) {
            this.getAllPermissions = true;
            this.openNewSessionOnCreate = true;
            this.finishActivityOnComplete = false;
            this.startSectionAfterSuccess = false;
            this.reloginToFacebook = true;
        }
        if (this.openNewSessionOnCreate) {
            requestPermissions();
        }
        return null;
    }

    private void requestPermissions() {
        // Read permissions are requested first unless publish permissions were asked for or read
        // permissions are already held. After a read grant with getAllPermissions,
        // hasReadPermissions is true, so the second call takes the publish branch.
        if (!this.requestingPublishPermissions && !this.hasReadPermissions) {
            com.facebook.d.l loginManager = com.facebook.d.l.a();
            List<String> permissions = this.readPermissions;
            com.facebook.c.j fragmentWrapper = new com.facebook.c.j(this);
            com.facebook.d.l.a(permissions);
            com.facebook.d.i.c_2 request = loginManager.b(permissions);
            loginManager.a(new com.facebook.d.l.b_2(fragmentWrapper), request);
        } else {
            com.facebook.d.l loginManager = com.facebook.d.l.a();
            Collection permissions = this.publishPermissions;
            com.facebook.c.j fragmentWrapper = new com.facebook.c.j(this);
            // A publish request may only carry publish permissions
            if (permissions != null) {
                for (String permission : (Collection<String>) permissions) {
                    if (!com.facebook.d.l.a(permission)) {
                        throw new com.facebook.i(String.format("Cannot pass a read permission (%s) to a request for publish authorization",
                                permission));
                    }
                }
            }
            com.facebook.d.i.c_2 request = loginManager.b(permissions);
            loginManager.a(new com.facebook.d.l.b_2(fragmentWrapper), request);
        }
    }

    @Override
    public final void a() {
        // Finishes the host activity only for ADD_TO_EXISTING_ACCOUNT; the relogin flow keeps it
        // open.
        if (this.fragmentAction == LoginAction.ADD_TO_EXISTING_ACCOUNT) {
            finishActivity();
        }
    }

    @Override
    public final void a(com.facebook.i exception) {
        if (getActivity() instanceof ServiceLoginActivity) {
            finishActivity();
        }
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void loginWithFacebook(String str) {
        // Set before the dialog and the request, so a repeated result in a(Object) cannot start a
        // second login.
        this.loginInProgress.set(true);
        DialogHelper.showLoading((FlipboardActivity) getActivity());
        // Both actions log in with the same token call.
        switch (this.fragmentAction) {
            case ADD_TO_EXISTING_ACCOUNT:
                this.flipboardService.loginWithToken("facebook", str, createLoginCallback());
                return;
            case RELOGIN_TO_FACEBOOK_SERVICE:
                this.flipboardService.loginWithToken("facebook", str, createLoginCallback());
                return;
            default:
                return;
        }
    }

    private FlapApi.Callback<UserInfo> createLoginCallback() {
        return new FlapApi.Callback() {
            @Override
            public final void onError(String str) {
                FacebookAuthenticateFragment.this.loginInProgress.set(false);
                DialogHelper.dismissDialog((FlipboardActivity) FacebookAuthenticateFragment.this.getActivity(), "loading");
                // Error "418" shows the maintenance dialog instead of a login error; other errors
                // show a generic message only while the host is active.
                if (str.equals("418")) {
                    DialogHelper.showMaintenance((FlipboardActivity) FacebookAuthenticateFragment.this.getActivity());
                    return;
                }
                FlipboardActivity flipboardActivity = (FlipboardActivity) FacebookAuthenticateFragment.this.getActivity();
                if (flipboardActivity != null && flipboardActivity.isActive) {
                    String string = flipboardActivity.getString(flipboard.app.R.string.generic_login_err_msg);
                    DialogHelper.showError(flipboardActivity, flipboardActivity.getString(flipboard.app.R.string.generic_login_err_title), string, true);
                }
            }

            @Override
            public final void onSuccess(Object obj) {
                UserInfo userInfo = (UserInfo) obj;
                FacebookAuthenticateFragment.this.loginInProgress.set(false);
                // On success, the activity result becomes -1 (RESULT_OK), each section whose
                // content service is "facebook" is refreshed, and the account is linked with
                // "social_login". The loading dialog is dismissed only when that link call
                // returns.
                if (userInfo.success) {
                    FacebookAuthenticateFragment facebookAuthenticateFragment = FacebookAuthenticateFragment.this;
                    Activity activity = facebookAuthenticateFragment.getActivity();
                    if (activity != null) {
                        activity.setResult(-1);
                        for (Section section : facebookAuthenticateFragment.flipboardService.getSections()) {
                            if (section.getContentService().equals("facebook")) {
                                SectionUpdater.refreshSection(section, false);
                            }
                        }
                        facebookAuthenticateFragment.flipboardService.linkService("facebook", userInfo, "social_login",
                                new FlapApi.Callback<UserInfo>() {
                                    @Override
                                    public void onSuccess(UserInfo linked) {
                                        DialogHelper.dismissDialog((FlipboardActivity) FacebookAuthenticateFragment.this.getActivity(), "loading");
                                        // The host finishes only if finishActivityOnComplete is
                                        // set, which relogin turns off.
                                        if (FacebookAuthenticateFragment.this.finishActivityOnComplete) {
                                            finishActivity();
                                        }
                                    }

                                    @Override
                                    public void onError(String message) {
                                        FlipboardActivity flipboardActivity = (FlipboardActivity) FacebookAuthenticateFragment.this.getActivity();
                                        DialogHelper.dismissDialog(flipboardActivity, "loading");
                                        if (flipboardActivity != null && flipboardActivity.isActive) {
                                            DialogHelper.showError(flipboardActivity, flipboardActivity.getString(flipboard.app.R.string.generic_login_err_title), message, false);
                                        }
                                    }
                                });
                    }
                } else {
                    FlipboardActivity flipboardActivity = (FlipboardActivity) FacebookAuthenticateFragment.this.getActivity();
                    if (flipboardActivity != null && flipboardActivity.isActive) {
                        DialogHelper.dismissDialog(flipboardActivity, "loading");
                        // The server's error message is preferred, and the generic one is used
                        // only when it is null.
                        String str = userInfo.errormessage;
                        if (str == null) {
                            str = flipboardActivity.getString(flipboard.app.R.string.generic_login_err_msg);
                        }
                        DialogHelper.showError(flipboardActivity, null, str, false);
                    }
                }
            }
        };
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        // Every result is forwarded to callbackManager after the superclass handles it.
        super.onActivityResult(i, i2, intent);
        this.callbackManager.a(i, i2, intent);
    }
}
