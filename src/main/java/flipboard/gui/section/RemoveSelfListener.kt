/*
 * Handles the result of a remove-self request. On success it resets the session, then refreshes
 * the section if the magazine is still visible, or otherwise finishes the activity. On error it
 * shows a try-again toast while the activity is active.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ToastUtil
import flipboard.model.Magazine
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater

class RemoveSelfListener(private val activity: FlipboardActivity, private val section: Section, private val magazine: Magazine) : FlapApi.Callback<Any> {
    override fun onSuccess(v: Any) {
        FlipboardManager.instance.user.resetSession()
        if (magazine.isMagazineVisible) {
            SectionUpdater.refreshSection(section, false)
        } else if (activity.isActive) {
            // runOnMainThread makes finish happen on the main thread, whatever thread onSuccess
            // runs on.
            FlipboardManager.runOnMainThread {
                activity.finish()
            }
        }
    }

    override fun onError(msg: String) {
        if (activity.isActive) {
            ToastUtil.show(activity, activity.getString(R.string.please_try_again_later))
        }
    }
}
