package flipboard.gui;

import android.content.Context;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;

/**
 * Short messages shown over an activity, or over whatever is on screen when made with the
 * application context.
 */
public final class ToastUtil {
    private final Context context;
    private CharSequence text;

    public ToastUtil(Context context) {
        this.context = context;
    }

    public void setText(int textRes) {
        text = context.getText(textRes);
    }

    public void show() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(FlipboardActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** A finished action. */
    public static void showSuccess(FlipboardActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** A failure, shown for longer than other messages. */
    public static void showError(FlipboardActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
