/*
 * Models one profile metric, keyed by a type string with a raw count. displayName returns its
 * stored value when set; otherwise it asks chooseDisplayName to pick a singular or plural string
 * resource from the type and whether the count is exactly one.
 */
package flipboard.model

import flipboard.app.R
import flipboard.json.BaseModel
import flipboard.service.FlipboardManager

/**
 * Model representing one of a user's profile metrics.
 */
class Metric(val type: String) : BaseModel() {
    /**
     * The display name for the Metric; when it is not set, one is chosen from [type] and [raw].
     */
    var displayName: String? = null
        get() = field ?: chooseDisplayName(type, raw)
        private set

    // The raw value of this metric.
    var raw: Int = 0
        /**
         * Only code inside the class can set raw, and it starts at 0, so an unset count picks the
         * plural label.
         */
        private set

    companion object {

        @JvmField
        var TYPE_MAGAZINE_COUNT: String = "magazineCount"
        @JvmField
        var TYPE_ARTICLES: String = "articles"
        @JvmField
        var TYPE_FOLLOWING: String = "follow"
        const val TYPE_READERS: String = "readers"
        @JvmField
        var TYPE_FOLLOWERS: String = "follower"
        @JvmField
        var TYPE_FAVORITE: String = "favorite"

        /**
         * Types not matched below, such as TYPE_READERS and TYPE_FOLLOWERS, leave displayRes at 0
         * and yield an empty string; for example, "articles" with raw 1 gives the article singular
         * resource.
         */
        fun chooseDisplayName(type: String, raw: Int): String {
            var displayRes = 0

            val singular = raw == 1
            if (type == TYPE_ARTICLES) {
                displayRes = if (singular) R.string.profile_metric_article_singular else R.string.profile_metric_articles_plural
            } else if (type == TYPE_MAGAZINE_COUNT) {
                displayRes = if (singular) R.string.profile_metric_magazines_singular else R.string.profile_metric_magazines_plural
            } else if (type == TYPE_FAVORITE) {
                displayRes = if (singular) R.string.profile_metric_likes_singular else R.string.profile_metric_likes_plural
            } else if (type == TYPE_FOLLOWING) {
                displayRes = if (singular) R.string.profile_metric_following_singular else R.string.profile_metric_following_plural
            }

            return if (displayRes == 0) "" else FlipboardManager.resources.getString(displayRes)
        }
    }

    val value: String = "0"
}
