package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Helpers for storyboards: group items that show their children as the pages of a carousel.
 */
object StoryboardUtil {

    /**
     * Readies a storyboard for display: each child becomes one carousel page, so children without
     * a type, which no page can show, are left out.
     */
    @JvmStatic
    fun prepare(item: FeedItem) {
        item.items = item.items?.filter { it.type != null }
    }
}
