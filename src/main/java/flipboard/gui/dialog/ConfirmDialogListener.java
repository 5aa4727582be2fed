package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Told what the user did with a dialog. Each answer does nothing unless overridden.
 */
public class ConfirmDialogListener {

    public void onPositiveClick(DialogFragment dialog) {
        onPositive(dialog);
        onConfirm(dialog);
        onPositiveButtonClicked(dialog);
    }

    /** The positive button, under a third name that some listeners use. */
    public void onPositiveButtonClicked(DialogFragment dialog) {
    }

    /** The user confirmed (the positive button). */
    public void onConfirm(DialogFragment dialog) {
    }

    public void onNegativeClick() {
    }

    public void onNegativeClick(DialogFragment dialog) {
        onNegativeClick();
        onNegative(dialog);
    }

    /** Second names of the answers, as some listeners call them. */
    public void onPositive(DialogFragment dialog) {
    }

    public void onNegative(DialogFragment dialog) {
    }

    /** The dialog went away, whatever the answer. */
    public void onDismiss(DialogFragment dialog) {
    }

    /** The user picked the choice at this position of a single-choice list. */
    public void onItemSelected(DialogFragment dialog, int which) {
    }

    /** The dialog was cancelled (back button or a touch outside it). */
    public void onCancel(DialogFragment dialog) {
    }
}
