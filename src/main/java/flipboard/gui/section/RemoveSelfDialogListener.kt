package flipboard.gui.section

import callback.ResultCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastUtil
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The answer to "stop contributing to this magazine": confirming takes the user off the
 * magazine's contributors on the server; then the magazine leaves the user's magazines and its
 * screen closes. A failure is shown to the user.
 */
class RemoveSelfDialogListener(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val magazineTarget: String,
        private val commentary: Commentary,
        private val magazine: Magazine
) : ConfirmDialogListener() {

    override fun onConfirm(dialog: android.support.v4.b.j?) {
        section.removeContributor(magazineTarget, commentary, object : ResultCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                val user = FlipboardManager.instance.user
                user.updateMagazines(user.magazines.filter { it !== magazine })
                FlipboardManager.runOnMainThread { activity.finish() }
            }

            override fun onFailure(message: String) {
                FlipboardManager.runOnMainThread { ToastUtil.showError(activity, message) }
            }
        })
    }
}
