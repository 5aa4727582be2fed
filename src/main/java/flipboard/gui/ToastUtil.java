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

    private Toast toast;

    public void show() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows the message, with the icon above it when iconRes is not 0. */
    public void showMessage(int iconRes, String message) {
        if (iconRes == 0) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            android.widget.TextView view = new android.widget.TextView(context);
            int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            view.setText(message);
            view.setTextColor(android.graphics.Color.WHITE);
            view.setGravity(android.view.Gravity.CENTER);
            view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundColor(0xcc000000);
            toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /** Places the message last shown. */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        if (toast != null) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }

    /** Shows the message; from another thread (a request's answer) it is shown on the main thread. */
    public static void show(FlipboardActivity activity, String message) {
        flipboard.service.FlipboardManager.runOnMainThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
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
