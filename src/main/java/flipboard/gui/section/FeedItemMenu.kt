/*
 * Builds the overflow action sheet for one feed item in a section, along with the sheets reached
 * from it: show less, report and infringement. The four constructor values are shared by every row
 * callback and by the separate action and listener classes, which read them back through this menu
 * instance. Rows are added only when the item and the user allow them, and the sheet is shown once
 * at the end. The companion's extension helpers give show-less and report usage events a common
 * shape.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionManager
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils
import flipboard.util.ActionSheet
import flipboard.util.FlipboardUtils
import flipboard.util.SaveImageHelper
import flipboard.util.SocialHelper

class FeedItemMenu(
        internal val activity: FlipboardActivity,
        internal val section: Section,
        internal val feedItem: FeedItem,
        internal val navFrom: String
) {

    /**
     * Extra bottom-sheet view; the debug row is added to the overflow sheet only when this is
     * non-null.
     */
    internal val sheetView: com.flipboard.bottomsheet.commons.d? = null

    /**
     * Builds and shows the top-level sheet. openNavFrom only tags the opening event, while row
     * callbacks use the navFrom given to the constructor.
     */
    fun showOverflowMenu(openNavFrom: String) {
        // The open tap is logged before the type check, so an item with a null type is still
        // counted even though no sheet appears.
        AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, openNavFrom)
                .submit()
        if (feedItem.type == null) {
            return
        }
        val sheet = ActionSheet.create(activity)
        // The like row appears only when the item yields a likeable item. That item is what gets
        // liked, but the liked state is read from the primary item.
        var item: FeedItem? = feedItem.getItemForFlipboardLike()
        if (item != null) {
            val isLiked = feedItem.primaryItem.isLiked
            // Liked state switches label, icon and tint together: checked label, filled icon and
            // brand red when liked, otherwise plain label, outline icon and black.
            sheet.addItem(if (isLiked) R.string.like_button_checked else R.string.like_button, 0, if (isLiked) R.drawable.ic_like_filled else R.drawable.ic_like, if (isLiked) R.color.brand_red else R.color.text_black, false, null, false, AddToMagazineAction(item, this))
        }
        // Show less opens a second sheet instead of acting directly, and its rows reuse this menu
        // for context.
        sheet.addItem(R.string.show_less_like_this,0, R.drawable.ic_dislike, 0, false, null, false) {
            AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            val lessSheet = ActionSheet.create(activity)
            lessSheet.addItem(R.string.less_like_this_not_interesting, 0, 0, 0, false, null, false, ShowLessTopicsAction(this@FeedItemMenu))

            // The section's root topic goes first; topics are then made unique by remote id
            val topics = feedItem.getRelatedTopics().map { TopicEntry(it.remoteid, it.title) }.toMutableList()
            val rootTopic = section.meta2.rootTopic
            if (rootTopic != null) {
                // A root topic is kept even when the section has no display title; it is then
                // labelled with an ellipsis.
                val title = section.displayTitle ?: "\u2026"
                topics.add(0, TopicEntry(rootTopic, title))
            }

            // distinctBy keeps the first entry per remote id, so the prepended root topic wins
            // over a related topic with the same id: related [A id1, B id2] with root id2 gives
            // [root id2, A id1].
            val uniqTopics = topics.distinctBy { it.remoteId }
            // The off-topic row is skipped when there is neither a related topic nor a root topic.
            if (uniqTopics.isNotEmpty()) {
                lessSheet.addItem(R.string.less_like_this_off_topic, 0, 0, 0, false, null, false, OffTopicAction(uniqTopics, this))
            }

            // A null source domain becomes false through the elvis, so this row needs a non-empty
            // domain, which is embedded in the row text.
            if (feedItem.sourceDomain?.isNotEmpty() ?: false) {
                val message = activity.getString(R.string.less_like_this_mute_domain, feedItem.sourceDomain)
                lessSheet.addItemWithText(StringUtil.format(message), null, 0, 0, null, 0, false, MuteDomainAction(this))
            }

            lessSheet.addItem(R.string.flag_inappropriate, 0, 0, 0, false, null, false) { showReportOptions() }

            // Backing out of the show-less sheet logs another overflow tap event, using the
            // constructor's navFrom.
            lessSheet.setOnCancelListener(DialogInterface.OnCancelListener {
                AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, feedItem, null)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
            })
            lessSheet.show()
        }
        if (feedItem.canShareLink) {
            sheet.addItem(R.string.action_sheet_add_to_magazine,0, R.drawable.ic_add, 0, false, null, false) { SocialHelper.flipItem(activity, activity.getAnchorView(), section, feedItem, navFrom) }
        }
        if (feedItem.canShareUrl()) {
            sheet.addItem(R.string.share_button,0, R.drawable.ic_share, 0, false, null, false) {
                // While FacebookMessengerProxy.handlingPlatformThread is set, the item is shared
                // to Messenger rather than through SocialHelper.shareItem.
                if (FacebookMessengerProxy.handlingPlatformThread) {
                    FacebookMessengerProxy.shareToMessenger(section, feedItem)
                } else {
                    SocialHelper.shareItem(activity, feedItem, section, navFrom)
                }
            }
        }
        sheet.addItem(R.string.view_on_web_popover,0, R.drawable.ic_browser, 0, false, null, false) {
            SocialHelper.openInBrowser(activity, feedItem)
            // Like the read-later event, this one passes the item's service where the other item
            // events pass null.
            AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, feedItem, feedItem.service)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
        }
        if (feedItem.canSaveImage()) {
            sheet.addItem(R.string.save_image_to_device,0, R.drawable.ic_save, 0, false, null, false) {
                SaveImageHelper.saveImage(activity, feedItem, section)
            }
        }
        sheet.addItem(R.string.flag_inappropriate,0, R.drawable.ic_report, 0, false, null, false) {
            showReportOptions()
        }

        // Remove needs the user to own the section or to author the item, and it also needs a
        // magazine target. Promote to cover also requires ownership, so an author who is not the
        // owner sees only remove.
        val isOwner = section.isOwnedBy(FlipboardManager.instance.user)
        val isAuthor = feedItem.isAuthor(FlipboardManager.instance.user)
        val magazineTarget = FlipboardUtils.getMagazineTargetFor(section, feedItem)
        if ((isOwner || isAuthor) && magazineTarget != null) {
                sheet.addItem(R.string.action_sheet_remove,0, R.drawable.ic_remove_from_magazine, 0, false, null, false) {
                    SocialHelper.removeFromMagazine(activity, feedItem, section)
                }
            if (isOwner) {
                sheet.addItem(R.string.action_sheet_promote_to_cover,0, R.drawable.ic_cover, 0, false, null, false) {
                    SocialHelper.promoteToCover(activity, feedItem, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
                }
            }
        }

        SocialHelper.flipboardService.user
        // Read later needs the feature to be available and a user read-later service with a
        // display name, which also fills the row label. Its event sets no nav_from.
        if (SectionManager.isReadLaterAvailable()) {
            val service = FlipboardManager.instance.user.getReadLaterService()
            if (service != null && service.displayName() != null) {
                sheet.addItemWithText(StringUtil.format(activity.getString(R.string.save_to_service_format), service.displayName()), null, 0, 0, ContextCompat.getDrawable(activity, R.drawable.ic_read_later), 0, false) {
                    SocialHelper.readLater(activity, feedItem)
                    AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, feedItem, feedItem.service)
                            .submit()
                }
            }
        }

        // The top-level mute row uses MuteSourceDomainAction, while the show-less sheet uses
        // MuteDomainAction; both confirm through SocialHelper.muteDomain.
        if (feedItem.sourceDomain?.isNotEmpty() ?: false) {
            sheet.addItem(R.string.show_less_mute_domain, 0, R.drawable.ic_mute, 0, false, null, false, MuteSourceDomainAction(this))
        }

        // The debug row opens sheetView in the activity's bottom sheet layout with zero peek
        // translation, then notifies the activity.
        if (sheetView != null) {
            sheet.addItem(R.string.debug, 0, R.drawable.actionsheet_debug, 0, false, null, false) {
                activity.bottomSheetLayout.setPeekSheetTranslation(0f)
                activity.bottomSheetLayout.a(sheetView)
                activity.onSheetShown()
            }
        }

        sheet.show()
    }

    /**
     * Logs the report tap, then offers report types. Each type leads to a feedback prompt or, for
     * infringement, to a further sheet of report actions.
     */
    fun showReportOptions() {
        AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        val reportTypeSheet = ActionSheet.create(activity)
        // The first argument is the flag type for the prompt and the second is the logged target
        // id. They match here but differ for intrusive ads.
        reportTypeSheet.addItem(R.string.report_content_type_offensive, 0, 0, 0, false, null, false) { showFeedbackPrompt("offensive", "offensive") }
        reportTypeSheet.addItem(R.string.report_content_type_explicit, 0, 0, 0, false, null, false) { showFeedbackPrompt("nsfw", "nsfw") }
        reportTypeSheet.addItem(R.string.report_content_type_objectionable, 0, 0, 0, false, null, false) { showFeedbackPrompt("objectionable", "objectionable") }
        reportTypeSheet.addItem(R.string.report_content_type_infringement, 0, 0, 0, false, null, false) {
            val infringementSheet = ActionSheet.create(activity)
            infringementSheet.addItem(R.string.report_content_type_infringement_copyright, 0, 0, 0, false, null, false, CopyrightReportAction(this@FeedItemMenu))
            infringementSheet.addItem(R.string.report_content_type_infringement_ip, 0, 0, 0, false, null, false, IpReportAction(this@FeedItemMenu))
            infringementSheet.setOnCancelListener(InfringementCancelListener(this@FeedItemMenu))
            infringementSheet.show()
        }
        reportTypeSheet.addItem(R.string.report_content_type_intrusive_ads, 0, 0, 0, false, null, false) { showFeedbackPrompt("intrusiveads", "intrusive_ad") }
        // Cancelling the report-type sheet logs a negative report event with no target id.
        reportTypeSheet.setOnCancelListener(DialogInterface.OnCancelListener { logReportEvent(false, null) })
        reportTypeSheet.show()
    }

    /**
     * Shows the flag prompt with the given type, passing true to flagItem2. Its two listeners log
     * a positive or a negative report event with usageType.
     */
    fun showFeedbackPrompt(type: String, usageType: String) =
            SocialHelper.FlagHelper.flagItem2(
                    activity,
                    section,
                    feedItem,
                    type,
                    true,
                    View.OnClickListener { logReportEvent(true, usageType) },
                    View.OnClickListener { logReportEvent(false, usageType) }
            )

    /**
     * Passes false to flagItem2. On confirm it logs success at once and shows a thank-you
     * snackbar, and it opens url for a result only after the snackbar is dismissed.
     */
    fun showFeedbackPromptWithUrl(type: String, usageType: String, url: String) =
            SocialHelper.FlagHelper.flagItem2(
                    activity,
                    section,
                    feedItem,
                    type,
                    false,
                    View.OnClickListener { _ ->
                        FlipboardUtils.showSnackbar(activity.getContentView(), activity, R.string.thank_you_feedback, object : Snackbar.Callback() {
                            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                FlipboardUtils.openDetailForResult(activity, url)
                            }
                        })
                        logReportEvent(true, usageType)
                    },
                    View.OnClickListener { logReportEvent(false, usageType) }
            )

    /**
     * Pairs a topic's remote id with its display title. It is not a data class, so sets and
     * equality compare instances, not field values.
     */
    class TopicEntry(val remoteId: String, val title: String)

    /**
     * Opens the off-topic picker with one row per topic. All rows share a selection set created
     * fresh on each invocation, and OffTopicConfirmListener handles Done.
     */
    class OffTopicAction(val relatedTopics: List<TopicEntry>, val menu: FeedItemMenu) : Function1<Any?, Unit> {
        override fun invoke(p1: Any?) {
            val selectedTopics = mutableSetOf<TopicEntry>()

            val sheet = ActionSheet.create(menu.activity)
            sheet.setHeader(R.string.tune_more_description_without_topics)
            relatedTopics.forEach { topic ->
                val row = sheet.inflateRow(R.layout.item_action_topic_disinterest_submenu_list_item)
                val title = row.findViewById<FLTextView>(R.id.topic_name) as FLTextView
                title.text = topic.title
                (row.findViewById<FLTextView>(R.id.topic_select) as FLTextView).let {
                    it.setText(R.string.tune_show_more)
                    it.setOnClickListener(
                            TopicDisinterestClickListener(row, title, it, topic, sheet, menu, selectedTopics))
                }
                sheet.addRow(row)
            }
            sheet.setOnDoneClickListener(OffTopicConfirmListener(sheet, menu, relatedTopics, selectedTopics))
            sheet.show()
        }
    }

    companion object {
        /**
         * Logs a show_less event for this menu's item with success as 1 or 0 and the menu's
         * navFrom; target_id is set only when non-empty. It is internal so the other section
         * classes can import it.
         */
        internal fun FeedItemMenu.logShowLessEvent(success: Boolean, method: String? = null, targetId: String? = null) =
                AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
                        .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                        .set(UsageEvent.CommonEventData.method, method)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .apply { if (!targetId.isNullOrEmpty()) set(UsageEvent.CommonEventData.target_id, targetId) }
                        .submit()

        /**
         * Logs a report event with success as 1 or 0. Unlike logShowLessEvent, it sets target_id
         * even when it is null.
         */
        private fun FeedItemMenu.logReportEvent(positive: Boolean, targetId: String? = null) =
                AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
                        .set(UsageEvent.CommonEventData.success, if (positive) 1 else 0)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .set(UsageEvent.CommonEventData.target_id, targetId)
                        .submit()
    }

}
