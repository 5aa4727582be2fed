package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ToastUtil
import flipboard.model.FlapObjectResult
import rx.functions.Action1

/**
 * Checks the server's answer to accepting a contributor invite. A refused invite is shown to the
 * user and ends the request as an error, so the steps that follow an accepted invite do not run.
 */
class InviteSuccessListener(private val activity: FlipboardActivity) : Action1<FlapObjectResult<Any>> {
    override fun call(result: FlapObjectResult<Any>) {
        if (!result.success) {
            ToastUtil.showError(activity, result.displaymessage ?: activity.getString(R.string.generic_social_error_message_generic))
            throw IllegalStateException("invite not accepted: " + result.errormessage)
        }
    }
}
