/*
 * Shows the meet-your-profile welcome step: it tracks the step as anonymous or existing user, and
 * a dismiss of its dialog unlocks carousel scrolling. The Next button passes that unlock callback
 * and the same method to PassionsOnboardingAction.
 */
package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.AlertDialogHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils

internal class MeetProfileWelcome(
    private val activity: HomeCarouselActivity
) : () -> Unit {

    override fun invoke() {
        // Shared with the next step, so dismissing either this dialog or the next one unlocks
        // scrolling.
        val onDismiss = {
            activity.setScrollLocked(false)
        }

        val method = if (FlipboardManager.user.isAnonymous) UsageEvent.MethodEventData.anonymous_user
        else UsageEvent.MethodEventData.existing_user
        AdUtils.track(UsageEvent.EventDataType.meet_your_new_profile, method)

        AlertDialogHelper.create(activity, R.string.meet_new_profile_welcome_title, R.string.meet_new_profile_welcome_message,
            false).apply {
            setOnDismissListener {
                onDismiss()
            }
            setPositiveButton(R.string.next_button) {
                PassionsOnboardingAction(activity, onDismiss, method)()
            }
        }.show()
    }
}
