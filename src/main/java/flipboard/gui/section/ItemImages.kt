package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.Image

/**
 * Finds the picture to show for an item.
 */
object ItemImages {

    /** The item's own image, else its primary item's, else its first child's; null if none has one. */
    @JvmStatic
    fun findImage(item: FeedItem): Image? = item.availableImage
}
