/*
 * Shows the dialogs for accepting a contributor invite to a magazine and for removing oneself from
 * a magazine's contributors. When the accept prompt is confirmed, it logs a usage event and calls
 * acceptInviteToContribute on the io scheduler, with results observed on the main thread. When
 * that call completes, InviteAcceptAction shows the success dialog through showAcceptSuccess,
 * either at once or after a section refresh. If the remove-self prompt's magazine, target or own
 * contributor entry is missing, it returns without showing a dialog.
 */
package flipboard.gui.section

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.app.R
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.FlapClient
import flipboard.toolbox.StringUtil
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.usage.UsageEvent
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

fun showAcceptPrompt(activity: FlipboardActivity, section: Section, invite: Invite) {
    val dialogFragment = AlertDialogFragment()
    dialogFragment.setTitle(StringUtil.format(activity.getString(R.string.confirm_accept_invite_prompt_title_format),
            invite.authorDisplayName, invite.title))
    dialogFragment.setPositiveText(R.string.accept_button)
    dialogFragment.setNegativeText(R.string.cancel_button)
    dialogFragment.setListener(object : ConfirmDialogListener() {
        // Set by onConfirm so that a dismissal following a confirm does not finish the activity.
        private var accepted: Boolean = false

        public override fun onConfirm(dialog: DialogFragment?) {
            UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                    .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                    .submit()

            // doOnCompleted hands control to InviteAcceptAction, and doOnNext passes each emitted
            // result to InviteSuccessListener.
            FlapClient.client.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(InviteAcceptAction(section, activity, invite))
                    .doOnNext(InviteSuccessListener(activity))
                    .subscribe(DefaultSubscriber())
            // The flag is set as soon as the request is subscribed, not when it succeeds.
            accepted = true
        }

        public override fun onDismiss(dialog: DialogFragment?) {
            // Closing the prompt without accepting leaves an empty section, so the activity is
            // finished.
            if (!accepted && !section.hasItems()) {
                activity.finish()
            }
        }
    })
    dialogFragment.show(activity.supportFragmentManager, "accept_invite")
}

fun showAcceptSuccess(activity: FlipboardActivity, invite: Invite) {
    val message = StringUtil.format(activity.getString(R.string.accept_invite_success_message), invite.title)
    // A title id of 0 fails the > 0 check in buildMessageDialog, so this dialog has a message
    // only.
    val dialog = buildMessageDialog(0, message)
    dialog.setPositiveText(R.string.accept_invite_success_action_button)
    showDialogIfVisible(activity, dialog)
}

private fun buildMessageDialog(titleResId: Int, message: String): AlertDialogFragment {
    val dialogFragment = AlertDialogFragment()
    dialogFragment.message = message
    if (titleResId > 0) {
        dialogFragment.setTitle(titleResId)
    }
    return dialogFragment
}

private fun showDialogIfVisible(activity: FlipboardActivity, dialog: AlertDialogFragment) {
    // The dialog is skipped when the activity is not active.
    if (activity.isActive) {
        dialog.show(activity.supportFragmentManager, "accept_invite")
    }
}

fun showRemoveSelfPrompt(activity: FlipboardActivity, section: Section) {
    // The user's magazines are looked up by their "auth/" remote id
    var remoteId: String = section.tocSection.remoteid
    // For example, "abc" becomes "auth/abc", and "auth/abc" is left unchanged.
    if (!remoteId.startsWith("auth/")) {
        remoteId = "auth/" + remoteId
    }
    val magazine = FlipboardManager.instance.user.findMagazine(remoteId) ?: return
    val target = magazine.magazineTarget ?: return

    val myId = FlipboardManager.instance.user.uid
    // Finds the current user's own entry among the contributors by matching userid to uid. If
    // contributors is null or there is no match, the function returns.
    val commentary = section.contributors?.firstOrNull { it.userid == myId } ?: return

    val dialog = AlertDialogFragment()
    dialog.setTitle(R.string.action_sheet_remove_self_from_contributors)
    dialog.message = String.format(activity.getString(R.string.remove_self_from_contributors_alert_message_format),
            section.displayTitle)
    dialog.setPositiveText(R.string.remove_button)
    dialog.setNegativeText(R.string.cancel_button)
    dialog.setListener(RemoveSelfDialogListener(activity, section, target, commentary, magazine))
    dialog.show(activity, "remove_self_from_contributors")
}
