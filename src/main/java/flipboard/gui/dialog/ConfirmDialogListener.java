package flipboard.gui.dialog;

import android.support.v4.b.j;

/**
 * Told what the user did with a dialog. Each answer does nothing unless overridden.
 */
public class ConfirmDialogListener {

    public void onPositiveClick(j dialog) {
        onPositive(dialog);
        onConfirm(dialog);
        onPositiveButtonClicked(dialog);
    }

    /** The positive button, under a third name that some listeners use. */
    public void onPositiveButtonClicked(j dialog) {
    }

    /** The user confirmed (the positive button). */
    public void onConfirm(j dialog) {
    }

    public void onNegativeClick() {
    }

    public void onNegativeClick(j dialog) {
        onNegativeClick();
        onNegative(dialog);
    }

    /** Second names of the answers, as some listeners call them. */
    public void onPositive(j dialog) {
    }

    public void onNegative(j dialog) {
    }

    /** The dialog went away, whatever the answer. */
    public void onDismiss(j dialog) {
    }

    /** The user picked the choice at this position of a single-choice list. */
    public void onItemSelected(j dialog, int which) {
    }

    /** The dialog was cancelled (back button or a touch outside it). */
    public void onCancel(j dialog) {
    }
}
