/*
 * Turns a tap on a feed item into navigation. Any ad click is tracked first. Then exactly one
 * target is chosen: an external deep link, a section, an album, comments, a pageable detail view,
 * a video or a single detail view. The detail branches share startItemActivity, which adds the
 * ad-spacing extra and makes sure the item is in the section. It then launches with a scale-up on
 * tablets when a view is given, or plainly with optional image fade and tap-to-expand tracking.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AdMetrics
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.AdUtils
import flipboard.util.NavigationHelper
import flipboard.util.SocialHelper
import flipboard.util.VideoLauncher

object SectionItemOpener {

    @JvmStatic
    fun openItem(item: FeedItem, section: Section, otherItems: List<SectionGroup>, pagesSinceLastAd: Int, activity: FlipboardActivity, launchedByFlipboard: Boolean, view: View?) {
        // The click is tracked before any branching, so it is recorded even for section covers,
        // which open nothing.
        val flintAd = item.flintAd
        if (flintAd != null) {
            AdMetrics.trackClick(item.clickValue, item.clickTrackingUrls, flintAd)
        }
        val flintAd1 = item.flintAd
        if (flintAd1 != null && flintAd1.deeplink_clicks) {
            // Deep-link ads hand sourceURL to the system viewer and skip every in-app screen.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
        } else if (!item.isSectionCover) {
            // A section item without a remote id falls through to the later branches.
            if (item.isSection && item.section?.remoteid != null) {
                val link = item.detailSectionLink

                val detailSection = FlipboardManager.user.getSectionForLink(link)
                val flintAd = item.flintAd
                // For ad sections, ad metadata is copied onto the opened section's fields before
                // navigation.
                if (flintAd != null) {
                    detailSection.fetchCount = flintAd.ad_id
                    detailSection.secondaryTitle = AdUtils.getAdTitle(flintAd)
                    detailSection.subtitle = section.tocSection.remoteid
                    detailSection.metricValues = flintAd.metricValues
                }
                NavigationHelper.openSection(activity, detailSection, "section_item")
            } else if (item.isAlbum) {
                SocialHelper.openDetailSection(item, activity, "item-album")
            } else if (item.isStatus) {
                SocialHelper.openComments(item, section, activity, "layout_item")
            } else if (FlipboardManager.preferences.getBoolean("detail_to_detail_on_phone", false) || AppInfo.isTablet) {
                // Collect the ids of the surrounding items so the detail view can page through them
                val allItems = otherItems.flatMap { it.items }
                // Example: one group holding an album of 8 photos, a status, an article with an id
                // and an id-less item with 2 referrers yields 5 + 1 + 2 = 8 candidates; statuses,
                // sections and typeless items are dropped.
                val candidates = allItems.filter { (it.type != null && !it.isSection && !it.isStatus) }.flatMap {
                    if (it.isAlbum) {
                        it.items?.take(5) ?: emptyList()
                    } else {
                        if (it.id != null) listOf(it) else it.referredByItems ?: emptyList()
                    }
                }
                val itemIds = candidates.map(FeedItem::id).toTypedArray()
                // Unlike the single-item branch below, this passes false instead of asking
                // canOpenFeedItem.
                val intent = NavigationHelper.createDetailIntent(activity, item.id, section.tocSection.remoteid, false, true, "layout")
                intent.putExtra("extra_item_ids", itemIds)
                startItemActivity(intent, item, section, pagesSinceLastAd, activity, view)
            } else if (item.isVideo) {
                VideoLauncher.openVideo(activity, section, item, true)
            } else {
                if (item.isRoundUp) {
                    AdUtils.logRoundUp(section, item, 0)
                }
                val intent = NavigationHelper.createDetailIntent(activity, item.id, section.tocSection.remoteid, NavigationHelper.canOpenFeedItem(activity, item), true, "layout")
                if (launchedByFlipboard) {
                    intent.putExtra("launched_by_flipboard_activity", activity.activityId).putExtra("opened_from_seneca", true)
                }
                startItemActivity(intent, item, section, pagesSinceLastAd, activity, view)
            }
        }
    }

    private fun startItemActivity(intent: Intent, item: FeedItem, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity, view: View?) {
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        // Checked by id first so an item already in the section is not added twice.
        if (section.findItemById(item.id) == null) {
            section.addItems(listOf(item))
        }
        if (AppInfo.isTablet && view != null) {
            // The animation grows from the tapped view's own bounds, from its top-left at 0,0 to
            // its full width and height.
            val bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
            NavigationHelper.startArticleForResultWithOptions(activity, item, section, intent, RequestCodes.detailRequestCode(), bundle)
        } else {
            val sourceActivity = activity
            NavigationHelper.startArticleForResult(sourceActivity, item, section, intent, RequestCodes.detailRequestCode())
            // Only the non-tablet path fades images in and reports tap-to-expand, and only when
            // the item carries that metric.
            if (item.isImage) {
                activity.overridePendingTransition(R.anim.fade_in, 0)
                val adMetricValues = item.adMetricValues
                if (adMetricValues != null) {
                    val tap_to_expand = adMetricValues.tap_to_expand
                    if (tap_to_expand != null) {
                        AdMetrics.trackTapToExpand(tap_to_expand, item.flintAd, true)
                    }
                }
            }
        }
    }

}
