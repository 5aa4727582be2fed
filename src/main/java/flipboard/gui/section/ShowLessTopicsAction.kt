/*
 * Handles the not-interesting row: it always sends a negative preference for the item's source
 * domain. It then either lets the user pick related topics to lower, with
 * TopicDisinterestConfirmListener handling Done, or, when the item has no related topics, posts
 * DISINTEREST at once.
 */
package flipboard.gui.section

import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedSectionLink
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.SectionManager
import flipboard.toolbox.rx.ActionSubscriber
import flipboard.util.ActionSheet
import rx.schedulers.Schedulers

class ShowLessTopicsAction(val menu: FeedItemMenu) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        // The "url" preference carries the source domain, the section's toc remote id and the
        // current time in milliseconds.
        val call = FlapRequests
                .getClient2()
                .negativePreferences(
                        "url",
                        menu.feedItem.sourceDomain,
                        menu.section.tocSection.getRemoteid(),
                        System.currentTimeMillis(),
                        false)

        // The request runs on the io scheduler; its result only reaches an ActionSubscriber.
        call.subscribeOn(Schedulers.io()).subscribe(ActionSubscriber())

        if (menu.feedItem.getRelatedTopics().isNotEmpty()) {
            // This set is shared by every row listener and by the Done listener, so the rows'
            // selections are what Done reads.
            val selectedTopics = mutableSetOf<FeedSectionLink>()

            val sheet = ActionSheet.create(menu.activity)
            sheet.setHeader(R.string.tune_less_description_with_topics)
            menu.feedItem.getRelatedTopics().forEach { link ->
                val row = sheet.inflateRow(
                        R.layout.item_action_topic_disinterest_submenu_list_item)

                val title = row.findViewById<FLTextView>(R.id.topic_name) as FLTextView
                title.text = link.title

                (row.findViewById<FLTextView>(R.id.topic_select) as FLTextView).let {
                    it.setText(R.string.tune_show_less)
                    it.setOnClickListener(
                            TopicDisinterestClickListener(row, title, it, link, sheet, menu,
                                    selectedTopics))
                }

                sheet.addRow(row)
            }
            sheet.setOnDoneClickListener(TopicDisinterestConfirmListener(sheet, menu, selectedTopics))
            sheet.show()
        } else {
            FlipboardManager.instance.user.eventBus.post(
                    SectionManager.ItemEvent(SectionManager.ItemEventType.DISINTEREST,
                            menu.feedItem))
        }
    }
}
