/*
 * Wraps an AlertDialog.Builder so callers chain the button setup and then show the dialog. Title,
 * message and cancelable flag are set by the create overloads; the outside-touch setting is
 * applied to the dialog that show builds.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.app.AlertDialog

/** A plain alert: a title, a message and up to two buttons, each running its action. */
class AlertDialogHelper private constructor(private val builder: AlertDialog.Builder, private val cancelOnTouchOutside: Boolean) {

    private var onDismiss: (() -> Unit)? = null

    /**
     * The action's result is ignored; the builder's click callback only runs it.
     */
    fun setPositiveButton(textRes: Int, action: () -> Any? = {}): AlertDialogHelper {
        builder.setPositiveButton(textRes) { _, _ -> action() }
        return this
    }

    fun setNegativeButton(textRes: Int, action: () -> Any? = {}): AlertDialogHelper {
        builder.setNegativeButton(textRes) { _, _ -> action() }
        return this
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    fun show() {
        // The field is read when the dialog closes, so a listener set even after show is still
        // called.
        builder.setOnDismissListener { onDismiss?.invoke() }
        builder.show().setCanceledOnTouchOutside(cancelOnTouchOutside)
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(context: Context, titleRes: Int, messageRes: Int, cancelable: Boolean = true, cancelOnTouchOutside: Boolean = cancelable): AlertDialogHelper =
                AlertDialogHelper(AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes).setCancelable(cancelable), cancelOnTouchOutside)

        @JvmStatic
        fun create(context: Context, title: String?, message: String?, cancelable: Boolean, cancelOnTouchOutside: Boolean): AlertDialogHelper =
                AlertDialogHelper(AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable), cancelOnTouchOutside)

        /** The alert with a second button that only closes it. */
        @JvmStatic
        fun withNegativeButton(dialog: AlertDialogHelper, textRes: Int): AlertDialogHelper = dialog.setNegativeButton(textRes)
    }
}
