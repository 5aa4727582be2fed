/*
 * Collects a dialog's settings in fields, through setters that several names reach, and turns them
 * into an AppCompat AlertDialog only when the fragment creates its dialog, so every setting must
 * be in place before the dialog is shown. A text title or message wins over its resource id, and a
 * resource id of 0 means unset. Clicks, picks, cancels and dismissals each go to the listener held
 * at that moment, so a listener set after creation still hears them.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import flipboard.activities.FlipboardActivity;

/**
 * A dialog with a title, a message and up to two buttons, each answer going to {@link #listener}.
 * The title and message are given as text or as string resources.
 */
public class AlertDialogFragment extends DialogFragment {
    public String title;
    public String message;
    public ConfirmDialogListener listener;
    /** False: the dialog goes away only through its buttons. */
    public boolean cancelable = true;
    /**
     * 0 means no resource. onCreateDialog falls back to these ids only when the matching text
     * field is null.
     */
    private int titleRes;
    private int messageRes;
    private int positiveButtonRes;
    private int negativeButtonRes;
    /**
     * Null means no single-choice list; checkedChoice is the position shown checked when the list
     * opens.
     */
    private String[] choices;
    /** A plain list to pick from (the dialog closes on a pick); the pick goes to listener.onItemSelected. */
    public CharSequence[] items;
    private int checkedChoice;

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    /**
     * A button exists only for a non-zero id, so a dialog without one of these calls has no such
     * button.
     */
    public void setPositiveButton(int textRes) {
        this.positiveButtonRes = textRes;
    }

    public void setNegativeButton(int textRes) {
        this.negativeButtonRes = textRes;
    }

    /** The same settings under the names some callers use. */
    public void setPositiveText(int textRes) {
        setPositiveButton(textRes);
    }

    public void setNegativeText(int textRes) {
        setNegativeButton(textRes);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitleRes(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleId(int titleRes) {
        setTitle(titleRes);
    }

    public void setMessageId(int messageRes) {
        setMessage(messageRes);
    }

    public void setMessageRes(int messageRes) {
        setMessage(messageRes);
    }

    public void setPositiveButtonRes(int textRes) {
        setPositiveButton(textRes);
    }

    public void setPositiveButtonId(int textRes) {
        setPositiveButton(textRes);
    }

    public void setNegativeButtonRes(int textRes) {
        setNegativeButton(textRes);
    }

    public void setNegativeButtonId(int textRes) {
        setNegativeButton(textRes);
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void setDialogListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    /** Shows the dialog over the activity, unless the activity can no longer show one. */
    public void show(FlipboardActivity activity, String tag) {
        // When the activity is not running the call does nothing: no dialog, no error, and the
        // listener hears nothing.
        if (activity.isRunning()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    /** A list to pick one of, checked is the one picked now; the pick goes to listener.onItemSelected. */
    public void setSingleChoiceItems(String[] choices, int checked) {
        this.choices = choices;
        this.checkedChoice = checked;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is applied here rather than in a setter, so a change to cancelable after the dialog
        // is created has no effect on it.
        setCancelable(cancelable);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // For example, title "Delete?" with titleRes also set shows "Delete?"; with both unset the
        // dialog has no title.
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
        if (choices != null) {
            builder.setSingleChoiceItems(choices, checkedChoice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped position. AlertDialog's single-choice list stays open
                    // after a pick, so the listener may hear several picks.
                    if (listener != null) {
                        listener.onItemSelected(AlertDialogFragment.this, which);
                    }
                }
            });
        }
        if (items != null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onItemSelected(AlertDialogFragment.this, which);
                    }
                }
            });
        }
        if (positiveButtonRes != 0) {
            // AlertDialog dismisses itself after a button's handler runs, so a button press
            // reaches the listener first as onPositiveClick and then as onDismiss.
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
                        listener.onNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs for every dismissal, whether from a button, a plain-list pick or a cancel.
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is also a dismissal, so the listener hears onCancel here and onDismiss as well.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
