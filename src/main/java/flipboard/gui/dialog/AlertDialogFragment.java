package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.j;
import android.support.v7.app.AlertDialog;

/**
 * A dialog with a title, a message and up to two buttons, each answer going to {@link #listener}.
 * The title and message are given as text or as string resources.
 */
public class AlertDialogFragment extends j {
    public String title;
    public String message;
    public ConfirmDialogListener listener;
    private int titleRes;
    private int messageRes;
    private int positiveButtonRes;
    private int negativeButtonRes;

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setPositiveButton(int textRes) {
        this.positiveButtonRes = textRes;
    }

    public void setNegativeButton(int textRes) {
        this.negativeButtonRes = textRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        } else if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (message != null) {
            builder.setMessage(message);
        } else if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        if (positiveButtonRes != 0) {
            builder.setPositiveButton(positiveButtonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (negativeButtonRes != 0) {
            builder.setNegativeButton(negativeButtonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
