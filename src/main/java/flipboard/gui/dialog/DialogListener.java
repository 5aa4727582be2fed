package flipboard.gui.dialog;

import android.support.v4.b.j;

/**
 * A dialog listener that is told of the positive button with no arguments.
 */
public class DialogListener extends ConfirmDialogListener {

    /** The user pressed the positive button. */
    public void onPositiveButtonClicked() {
    }

    @Override
    public void onPositive(j dialog) {
        onPositiveButtonClicked();
    }
}
