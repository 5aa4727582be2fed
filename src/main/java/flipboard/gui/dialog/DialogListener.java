package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * A dialog listener that is told of the positive button with no arguments.
 */
public class DialogListener extends ConfirmDialogListener {

    /** The user pressed the positive button. */
    public void onPositiveButtonClicked() {
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        onPositiveButtonClicked();
    }
}
