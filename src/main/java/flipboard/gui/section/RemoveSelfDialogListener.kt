package flipboard.gui.section

import callback.ResultCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.Section

/**
 * The answer to "stop contributing to this magazine": confirming takes the user off the
 * magazine's contributors on the server; RemoveSelfListener handles the server's answer (the
 * user's magazines are fetched again and the magazine's screen refreshed or closed; a failure is
 * shown to the user).
 */
class RemoveSelfDialogListener(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val magazineTarget: String,
        private val commentary: Commentary,
        private val magazine: Magazine
) : ConfirmDialogListener() {

    override fun onConfirm(dialog: android.support.v4.app.DialogFragment?) {
        val listener = RemoveSelfListener(activity, section, magazine)
        section.removeContributor(magazineTarget, commentary, object : ResultCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = listener.onSuccess(result)

            override fun onFailure(message: String) = listener.onError(message)
        })
    }
}
