package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;

/**
 * A spinning wait indicator with a message, shown while work runs. Cancelling it goes to
 * {@link #listener}.
 */
public class LoadingDialog2 extends DialogFragment {
    public ConfirmDialogListener listener;
    private int messageRes;

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setMessageRes(int messageRes) {
        setMessage(messageRes);
    }

    public void setDialogListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    /** Shows the indicator over the activity, unless the activity can no longer show one. */
    public void show(FlipboardActivity activity, String tag) {
        if (activity.isRunning()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    /** Callers dismiss it also when the work ended before it was ever shown: then there is nothing to take down. */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) {
            super.dismiss();
        }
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
