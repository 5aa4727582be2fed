/*
 * Asks the user to log in to a service again when a compose request fails. showReloginDialog posts
 * its work to the main thread and does nothing if getActivity() returns null or a stopped
 * activity. For "facebook" it adds a FacebookAuthenticateFragment over the activity's content
 * view, with this callback as its login callback. For any other service it starts
 * ServiceLoginActivity for that service.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;

import flipboard.activities.FacebookAuthenticateFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

/**
 * Callback that can ask the user to log in to a service again.
 */
public abstract class ComposeCallback<T> implements FlapApi.Callback<T> {

    /**
     * Subclasses supply the screen that hosts the relogin UI; returning null cancels the relogin.
     */
    protected abstract FlipboardActivity getActivity();

    public void showReloginDialog(final String service, final String errorMessage) {
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                if (activity == null || !activity.isRunning) {
                    return;
                }
                android.support.v4.app.Fragment dialog = null;
                // Only this branch builds a fragment, so dialog stays null for every other service
                // and the else branch below is taken.
                if ("facebook".equals(service)) {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("fragmentAction", FacebookAuthenticateFragment.LoginAction.RELOGIN_TO_FACEBOOK_SERVICE);
                    arguments.putSerializable("errorMessage", errorMessage);
                    // Request publish permissions
                    arguments.putBoolean("requestingPublishPermissions", true);
                    dialog = new FacebookAuthenticateFragment();
                    dialog.setArguments(arguments);
                    ((FacebookAuthenticateFragment) dialog).loginCallback = ComposeCallback.this;
                    ((FacebookAuthenticateFragment) dialog).errorMessage = errorMessage;
                }

                if (null != dialog) {
                    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog).commit();
                } else {
                    Intent loginIntent = new Intent(activity, ServiceLoginActivity.class);
                    loginIntent.putExtra("service", service);
                    loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(loginIntent);
                }
            }
        });
    }
}
