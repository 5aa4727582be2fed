package flipboard.gui.board

import flipboard.model.Metric
import flipboard.toolbox.usage.UsageEvent

/**
 * The pages under the profile header, one per metric of the metric bar: index is the page's
 * child in the profile's flipper, metricType the metric that opens it, usageType the event its
 * opening sends.
 */
enum class ContentPage(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    ARTICLES(0, Metric.TYPE_ARTICLES, UsageEvent.EventAction.tap_articles),
    LIKES(1, Metric.TYPE_FAVORITE, UsageEvent.EventAction.tap_likes),
    MAGAZINES(2, Metric.TYPE_MAGAZINE_COUNT, UsageEvent.EventAction.tap_magazines),
    TOC(3, Metric.TYPE_FOLLOWING, UsageEvent.EventAction.tap_following)
}
