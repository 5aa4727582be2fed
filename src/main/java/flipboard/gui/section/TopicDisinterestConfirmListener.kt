/*
 * Done handler for the not-interesting topic picker: it logs the selection, sends a negative
 * "topic" preference per selected link and closes the sheet.
 */
package flipboard.gui.section

import android.view.View
import flipboard.gui.section.FeedItemMenu.Companion.logShowLessEvent
import flipboard.model.FeedSectionLink
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.SectionManager
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.rx.ActionSubscriber
import flipboard.util.ActionSheet

class TopicDisinterestConfirmListener(
        private val sheet: ActionSheet,
        private val menu: FeedItemMenu,
        private val selectedTopics: Set<FeedSectionLink>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        menu
                .logShowLessEvent(
                        selectedTopics.isNotEmpty(),
                        "not_interesting",
                        selectedTopics.joinToString(","))

        // Each request carries the link's remote id, the section's toc remote id and the current
        // time.
        selectedTopics.forEach {
            ObservableUtil.applySchedulers(FlapRequests.getClient2().negativePreferences(
                    "topic",
                    it.remoteid,
                    menu.section.tocSection.getRemoteid(),
                    System.currentTimeMillis(),
                    false)).subscribe(ActionSubscriber())
        }
        // DISINTEREST is posted even when nothing was selected, unlike the off-topic confirm,
        // which posts only for a non-empty selection.
        FlipboardManager.instance.user.eventBus.post(
                SectionManager.ItemEvent(SectionManager.ItemEventType.DISINTEREST, menu.feedItem))

        sheet.dialog.dismiss()
    }
}
