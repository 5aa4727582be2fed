/*
 * Shows first-launch dialogs and delayed device warnings for an activity, and builds usage events
 * for the first-launch sign-in flow. showFirstLaunchDialogs shows at most one onboarding dialog,
 * chosen from an intent extra or a preference flag, and each branch ends in scheduleDeviceChecks,
 * either from the dialog's confirm callback or directly. The static checkPending flag keeps
 * scheduleDeviceChecks from posting a second check, and shouldShowWarning rate-limits warnings
 * through timestamps kept in shared preferences. The tracking methods fill UsageEvent fields and
 * use getSignupMethod to classify the current user when the caller is not already signed in.
 */
package flipboard.util;

import android.content.Intent;
import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AnalyticsProvider;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.io.NetworkManager;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionManager;
import flipboard.toolbox.usage.UsageEvent;

/** Utility methods dealing with first launch of the app. */
public final class FirstLaunch {

    public static void showFirstLaunchDialogs(final FlipboardActivity activity) {
        Intent intent = activity.getIntent();
        // The extra is removed before the dialog is shown, so a later call with the same intent
        // skips this branch and falls through to the other checks.
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            intent.removeExtra("extra_show_invite_dialog");
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitleRes(R.string.first_launch_required_title);
            dialog.setMessageRes(R.string.first_launch_required_message);
            dialog.setPositiveButtonRes(R.string.ok_button);
            // With cancelable cleared, the positive button is the intended way out, and its
            // confirm callback is what schedules the device checks.
            dialog.cancelable = false;
            dialog.listener = new ConfirmDialogListener() {
                @Override
                public final void onConfirm(android.support.v4.app.DialogFragment fragment1) {
                    // After a dialog the checks wait 300, against 1500 when no dialog is shown at
                    // all.
                    scheduleDeviceChecks(activity, 300L);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "account_required");
        } else if (FlipboardManager.getPreferences().getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The flag is cleared with apply(), an asynchronous preference write, so the smartlink
            // message appears only once.
            FlipboardManager.getPreferences().edit().remove("show_firstlaunch_smartlink_message").apply();
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitleRes(R.string.first_launch_get_started_button);
            dialog.setMessageRes(R.string.first_launch_after_smartlink_message);
            dialog.setPositiveButtonRes(R.string.ok_button);
            dialog.cancelable = false;
            dialog.listener = new ConfirmDialogListener() {
                @Override
                public final void onConfirm(android.support.v4.app.DialogFragment fragment1) {
                    super.onConfirm(fragment1);
                    scheduleDeviceChecks(activity, 300L);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "smartlink_message");
        } else {
            scheduleDeviceChecks(activity, 1500L);
        }
    }

    /**
     * Set when a check is posted and cleared only when the runnable finds the activity inactive;
     * after a check on an active activity it stays true, so later calls in the same process return
     * early.
     */
    static boolean checkPending;

    public static void scheduleDeviceChecks(final FlipboardActivity activity, long delay) {
        if (checkPending) {
            return;
        }
        checkPending = true;
        FlipboardManager.postDelayed2(delay, new Runnable() {
            @Override
            public final void run() {
                // Resetting the flag here lets a later activity schedule the checks again.
                if (!activity.isActive) {
                    checkPending = false;
                    return;
                }

                // The date warning takes precedence, and the compatibility warning is considered
                // only when the clock is past build time. Because of short-circuit evaluation,
                // shouldShowWarning, which records timestamps, runs only when its condition
                // already holds.
                if (!AppInfo.instance.isAfterBuildTime() && shouldShowWarning("date")) {
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setPositiveButtonRes(R.string.ok_button);
                    dialog.setMessageRes(R.string.date_not_set);
                    dialog.show(activity.getSupportFragmentManager(), "date");
                } else {
                    if (!AppInfo.instance.isInitialized() && shouldShowWarning("compat")) {
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setPositiveButtonRes(R.string.ok_button);
                        dialog.setMessageRes(R.string.incompatible_device);
                        dialog.show(activity.getSupportFragmentManager(), "incompatible");
                    }
                }
            }
        });
    }

    /**
     * Returns true at most once per key per 7 days and at most once per day across all keys,
     * storing now under both the key and warned_last when it does. A missing timestamp reads as 0
     * and counts as never warned. Example: "date" shown at hour 0, then "compat" asked at hour 12:
     * its own key is 0 so the first test passes, but warned_last is 12 hours old, so it returns
     * false and writes nothing.
     */
    static boolean shouldShowWarning(String key) {
        long now = System.currentTimeMillis();
        long last = FlipboardManager.getPreferences().getLong("warned_" + key, 0L);
        // The product 604,800,000 is computed in int and still fits below Integer.MAX_VALUE before
        // widening to long.
        if (last <= 0 || now >= last + 1000 * 60 * 60 * 24 * 7) {
            last = FlipboardManager.getPreferences().getLong("warned_last", 0L);
            if (last <= 0 || now >= last + 1000 * 60 * 60 * 24) {
                FlipboardManager.getPreferences().edit()
                        .putLong("warned_last", now)
                        .putLong("warned_" + key, now).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when it showed the dialog, so a caller can stop its own flow; returns
     * false with no UI when a network is available.
     */
    public static boolean showNoNetworkDialog(FlipboardActivity activity) {
        if (!NetworkManager.isNetworkAvailable()) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitleRes(R.string.network_not_available);
            dialog.setMessageRes(R.string.audio_error_message_check_internet_connection);
            dialog.setPositiveButtonRes(R.string.ok_button);
            dialog.show(activity.getSupportFragmentManager(), "no_network");
            return true;
        }
        return false;
    }

    /**
     * Already signed-in users are always reported with nav_from "continue" and method unknown, and
     * navFrom is ignored; otherwise the caller's navFrom and the current user's signup method are
     * used.
     */
    public static void trackTapAction(boolean alreadySignedIn, String navFrom, LoginHelper.LoginService service) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch);
        if (alreadySignedIn) {
            event.set(UsageEvent.CommonEventData.nav_from, "continue");
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.set(UsageEvent.CommonEventData.method, getSignupMethod());
        }
        event.set(UsageEvent.CommonEventData.target_id, service);
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect);
        event.submit();
    }

    /**
     * The method string is recorded as nav_from here. A Firebase event is also logged, named
     * "signin" when forceSignIn is set and "signup" otherwise, with method as source and url as
     * medium.
     */
    public static void trackEnter(boolean alreadySignedIn, boolean forceSignIn, String url, String method) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
        if (alreadySignedIn) {
            event.set(UsageEvent.CommonEventData.nav_from, "continue");
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            event.set(UsageEvent.CommonEventData.nav_from, method);
            event.set(UsageEvent.CommonEventData.method, getSignupMethod());
        }
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect);
        event.set(UsageEvent.CommonEventData.url, url);
        event.submit();

        Bundle bundle = new Bundle();
        bundle.putString("source", method);
        bundle.putString("medium", url);
        AnalyticsProvider.getFirebaseAnalytics2().logEvent(forceSignIn ? "signin" : "signup", bundle);
    }

    /**
     * When success is 0, method describes the user's state as in trackEnter; any other value
     * reports existing_user or new_user from existingUser. Example: success 2 with existingUser
     * false gives new_user and no smartlock fields.
     */
    public static void trackExit(boolean alreadySignedIn, String url, String method, LoginHelper.LoginService service,
                                 boolean existingUser, LoginHelper.LoginRequest loginRequest, int success) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);

        if (alreadySignedIn) {
            event.set(UsageEvent.CommonEventData.nav_from, "continue");
        } else {
            event.set(UsageEvent.CommonEventData.nav_from, method);
        }
        UsageEvent.MethodEventData methodUsed;
        if (success == 0) {
            methodUsed = alreadySignedIn ? UsageEvent.MethodEventData.unknown : getSignupMethod();
        } else {
            methodUsed = existingUser ? UsageEvent.MethodEventData.existing_user : UsageEvent.MethodEventData.new_user;
        }
        event.set(UsageEvent.CommonEventData.method, methodUsed);
        event.set(UsageEvent.CommonEventData.target_id, service);
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect);
        event.set(UsageEvent.CommonEventData.success, Integer.valueOf(success));
        // The smartlock fields are added only when success is exactly 1 and the request carries an
        // email; item_type is saved_credential when verified, otherwise sign_in_hint.
        if (success == 1 && loginRequest != null && loginRequest.hasEmail) {
            event.set(UsageEvent.CommonEventData.partner_id, "smartlock");
            event.set(UsageEvent.CommonEventData.item_type, loginRequest.verified ? "saved_credential" : "sign_in_hint");
        }
        event.set(UsageEvent.CommonEventData.url, url);
        event.submit();
    }

    /**
     * Returns the event without submitting it, so the caller can add fields before calling submit.
     */
    public static UsageEvent createSelectorEvent(UsageEvent.EventAction action) {
        int state = OnboardingPrefs.getOnboardingState();

        UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch);
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector);
        // Onboarding state 2 forces new_user; every other state falls back to the current user's
        // signup method.
        event.set(UsageEvent.CommonEventData.method, state == 2 ? UsageEvent.MethodEventData.new_user : getSignupMethod());
        String navFrom;
        final int ONBOARDING_STATE_INTERESTS = 3;
        if (state != ONBOARDING_STATE_INTERESTS) {
            navFrom = "firstlaunch";
        } else {
            navFrom = "home_carousel";
        }
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        return event;
    }

    /**
     * A user with an id is anonymous_user or existing_user depending on isAnonymous; without an id
     * the result is unknown.
     */
    public static UsageEvent.MethodEventData getSignupMethod() {
        SectionManager sectionManager = FlipboardManager.instance.getUser();
        UsageEvent.MethodEventData method;
        if (sectionManager.hasUserId()) {
            method = sectionManager.isAnonymous() ? UsageEvent.MethodEventData.anonymous_user : UsageEvent.MethodEventData.existing_user;
        } else {
            method = UsageEvent.MethodEventData.unknown;
        }
        return method;
    }
}
