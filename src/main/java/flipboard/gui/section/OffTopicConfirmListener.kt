/*
 * Done handler for the off-topic picker: it logs the choice, flags the item against each selected
 * topic, notifies listeners and closes the sheet.
 */
package flipboard.gui.section

import android.view.View
import flipboard.gui.section.FeedItemMenu.Companion.logShowLessEvent
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.SectionManager
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.rx.ActionSubscriber
import flipboard.util.ActionSheet

class OffTopicConfirmListener(
        private val sheet: ActionSheet,
        private val menu: FeedItemMenu,
        private val relatedTopics: List<FeedItemMenu.TopicEntry>,
        private val selectedTopics: Set<FeedItemMenu.TopicEntry>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Success means at least one topic was picked, and the target id joins their titles, so a
        // pick of Tech and Science gives "Tech,Science".
        menu.logShowLessEvent(
                selectedTopics.isNotEmpty(),
                "off_topic",
                selectedTopics.map { it.title }.joinToString(","))

        // One "offtopic" flag request is sent per topic, and each result goes to an
        // ActionSubscriber.
        selectedTopics.forEach {
            val call = FlapRequests.getClient2().flagItem(
                    menu.feedItem.socialId,
                    it.remoteId,
                    menu.feedItem.sourceURL,
                    "offtopic")
            ObservableUtil.applySchedulers(call).subscribe(ActionSubscriber())
        }
        // OFF_TOPIC is posted only for a non-empty selection, but the sheet closes either way.
        if (selectedTopics.isNotEmpty()) {
            FlipboardManager.instance.user.eventBus.post(
                    SectionManager.ItemEvent(SectionManager.ItemEventType.OFF_TOPIC, menu.feedItem))
        }
        sheet.dialog.dismiss()
    }
}
