/*
 * Runs when the invite accept request completes: it clears first-launch state if needed, resets
 * the user session, then shows the success dialog, waiting for a section refresh first when the
 * section has no real content.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import rx.functions.Action0

internal class InviteAcceptAction(private val section: Section, val activity: FlipboardActivity, val invite: Invite) : Action0 {
    override fun call() {
        if (FlipboardManager.instance.isFirstLaunch) {
            FlipboardManager.instance.clearFirstLaunch()
            FlipboardManager.instance.user.clearUserState()
        }
        FlipboardManager.instance.user.resetSession()
        // Without content the section is refreshed first; the success dialog follows the refresh
        if (!section.items.asSequence().filter { !it.isSectionCover }.any()) {
            // The observer shows the success dialog when this refresh sends its end message.
            section.addObserver(InviteSectionObserver(this))
            SectionUpdater.refreshSection(section, true)
        } else {
            showAcceptSuccess(activity, invite)
        }
    }
}
