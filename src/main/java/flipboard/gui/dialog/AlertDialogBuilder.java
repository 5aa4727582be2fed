/*
 * Each setter here passes its value to AppCompat's builder unchanged and returns this instance
 * typed as Builder. A chain such as new Builder(ctx).setTitle(t).setMessage(m) therefore keeps the
 * subtype to its end.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/** The alert builder the screens use: AppCompat's, with each setter giving this builder back. */
public class AlertDialogBuilder {

    /**
     * Only the six setters below are overridden. Any other setter returns the AppCompat builder
     * type, so a chain stays typed as Builder only while it calls these.
     */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            super.setMessage(messageId);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }
    }
}
