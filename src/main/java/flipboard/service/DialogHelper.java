/*
 * Shows and dismisses tagged dialog fragments on a FlipboardActivity. Each method posts its work
 * to the main thread through FlipboardManager and acts only while the activity's isRunning is set.
 * The fragment tag ("error", "loading", "authenticating", "maintenance") is how a dialog is found
 * later: isDialogShowing uses it to avoid showing a second copy, and dismissDialog uses it to
 * close one.
 */
package flipboard.service;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.gui.dialog.LoadingDialog2;
import flipboard.util.HelpshiftHelper;

public final class DialogHelper {
    /**
     * Unlike the other show methods, this replaces an existing "error" dialog instead of skipping,
     * so the newest title and message are always the ones shown.
     */
    public static void showError(final FlipboardActivity activity, final String errorTitle, final String errorMessage, final boolean finishActivity) {
        if (activity != null) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isRunning) {
                        DialogFragment oldDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");

                        if (oldDialog != null) {
                            oldDialog.dismiss();
                        }

                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.title = errorTitle;
                        dialog.message = errorMessage;
                        dialog.setPositiveButton(R.string.ok_button);
                        dialog.listener = new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick(DialogFragment dialog) {
                                // The base handling runs first; the activity is finished only when
                                // requested and only if the dialog is still attached to one.
                                super.onPositiveClick(dialog);
                                if (finishActivity) {
                                    Activity activity = dialog.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            }
                        };
                        dialog.show(activity.getSupportFragmentManager(), "error");
                    }
                }
            });
        }
    }

    public static void showLoading(final FlipboardActivity activity) {
        // The tag check runs on the calling thread before the task is posted, and a dialog already
        // tagged "loading" makes the call do nothing.
        if (activity != null && !isDialogShowing(activity, "loading")) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog2 dialog = new LoadingDialog2();

                    if (activity.isRunning) {
                        dialog.setMessage(R.string.loading);
                        // Cancelling the loading dialog finishes the activity behind it, then
                        // dismisses the dialog.
                        dialog.listener = new ConfirmDialogListener() {
                            @Override
                            public void onCancel(DialogFragment dialog) {
                                Activity a = dialog.getActivity();
                                if (a != null) {
                                    a.finish();
                                    dialog.dismiss();
                                }
                            }
                        };
                        dialog.show(activity.getSupportFragmentManager(), "loading");
                    }
                }
            });
        }
    }

    public static void showAuthenticating(final FlipboardActivity activity) {
        if (activity != null && !isDialogShowing(activity, "authenticating")) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isRunning) {
                        // No listener is set, so cancelling this dialog finishes nothing.
                        LoadingDialog2 dialog = new LoadingDialog2();
                        dialog.setMessage(R.string.authenticating);
                        dialog.show(activity.getSupportFragmentManager(), "authenticating");
                    }
                }
            });
        }
    }

    public static void showMaintenance(final FlipboardActivity activity) {
        if (activity != null && !isDialogShowing(activity, "maintenance")) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isRunning) {
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setTitle(R.string.under_construction_title);
                        dialog.setMessage(R.string.under_construction_msg);
                        dialog.setPositiveButton(R.string.ok_button);
                        // The negative button is labelled as help and opens the help center; the
                        // positive button has no extra handling.
                        dialog.setNegativeButton(R.string.help_button);
                        dialog.listener = new ConfirmDialogListener() {
                            @Override
                            public void onNegativeClick() {
                                HelpshiftHelper.showHelpCenter(activity);
                            }
                        };
                        if (activity.isRunning) {
                            dialog.show(activity.getSupportFragmentManager(), "maintenance");
                        }
                    }
                }
            });
        }
    }

    /**
     * Works for any tag, including the ones used above, and does nothing when no fragment has that
     * tag.
     */
    public static void dismissDialog(final FlipboardActivity activity, final String tag) {
        if (activity != null) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isRunning) {
                        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * False for a null or stopped activity, so callers then go ahead and post a new dialog.
     */
    private static boolean isDialogShowing(FlipboardActivity activity, String tag) {
        return activity != null && activity.isRunning && activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

}
