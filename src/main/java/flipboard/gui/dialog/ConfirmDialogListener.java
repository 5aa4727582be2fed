package flipboard.gui.dialog;

import android.support.v4.b.j;

/**
 * Told what the user did with a dialog. Each answer does nothing unless overridden.
 */
public class ConfirmDialogListener {

    public void onPositiveClick(j dialog) {
    }

    public void onNegativeClick() {
    }

    /** The dialog was cancelled (back button or a touch outside it). */
    public void onCancel(j dialog) {
    }
}
