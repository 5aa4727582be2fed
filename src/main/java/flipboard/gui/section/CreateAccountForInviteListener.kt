package flipboard.gui.section

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.NavigationHelper

/**
 * The answer to "an account is needed to accept this invite": creating one goes through the
 * first-launch account screens with the invite dialog flag set, so the invite is offered again
 * once the account exists.
 */
class CreateAccountForInviteListener(
        private val activity: FlipboardActivity,
        private val invite: Invite,
        private val section: Section
) : ConfirmDialogListener() {

    override fun onPositiveClick(dialog: android.support.v4.app.DialogFragment?) {
        val intent = NavigationHelper.createFirstLaunchIntent(activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra(FlipboardManager.extraShowInviteDialogKey, true)
        intent.putExtra("sid", section.remoteId)
        intent.putExtra("invite_title", invite.title)
        activity.startActivity(intent)
    }
}
