/*
 * Runs the passions onboarding step. It logs the step through AdUtils and as a first-launch usage
 * event, then stores onboarding state 3 before showing a dialog. Anonymous users get an account
 * prompt. Signed-in users get the passions subtitle, and only that dialog calls onDismiss when it
 * closes.
 */
package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.AlertDialogHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils
import flipboard.util.OnboardingPrefs

internal class PassionsOnboardingAction(
    private val activity: HomeCarouselActivity,
    private val onDismiss: () -> Unit,
    private val method: UsageEvent.MethodEventData
) : () -> Unit {

    override fun invoke() {
        AdUtils.track(UsageEvent.EventDataType.find_your_passion, method)
        UsageEvent.create(UsageEvent.EventAction.introduced_4_0, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.method, method)
                .submit()
        // Written before any dialog appears, so the stored state advances even if the user leaves
        // without pressing a button.
        OnboardingPrefs.putPreferenceInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)

        if (FlipboardManager.user.isAnonymous) {
            val dialog = AlertDialogHelper.create(activity,
                    R.string.organize_flipboard_by_passions_title,
                    R.string.create_account_prompt_smart_magazines, false)
            dialog.setPositiveButton(R.string.continue_button) {
            }
            dialog.setNegativeButton(R.string.not_now_button) {
            }
            dialog.show()
        } else {
            val notAnonymousDialog = AlertDialogHelper.create(activity,
                    R.string.organize_flipboard_by_passions_title,
                    R.string.organize_flipboard_by_passions_subtitle, false)

            // onDismiss is the scroll-unlock callback handed over by MeetProfileWelcome.
            notAnonymousDialog.setOnDismissListener{
                onDismiss()
            }

            notAnonymousDialog.setPositiveButton(R.string.get_started_button) {
            }
            notAnonymousDialog.show()
        }
    }

}
