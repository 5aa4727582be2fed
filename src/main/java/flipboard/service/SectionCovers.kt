package flipboard.service

import flipboard.gui.section.ItemImages
import flipboard.model.FeedItem

/**
 * Which section-cover items can be shown as a section's cover: those with an image.
 */
object SectionCovers {
    fun isValid(item: FeedItem): Boolean = ItemImages.findImage(item) != null || item.imageUrl != null
}
