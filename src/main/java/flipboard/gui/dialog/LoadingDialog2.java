package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.j;

/**
 * A spinning wait indicator with a message, shown while work runs. Cancelling it goes to
 * {@link #listener}.
 */
public class LoadingDialog2 extends j {
    public ConfirmDialogListener listener;
    private int messageRes;

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        if (messageRes != 0) {
            dialog.setMessage(getString(messageRes));
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
