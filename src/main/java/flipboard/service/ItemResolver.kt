package flipboard.service

import flipboard.model.FeedItem

/**
 * Works out what must be downloaded for an item to be read offline.
 */
object ItemResolver {
    /** The item's image and those of its child items; with full, also the pages they link to. */
    @JvmStatic
    fun urlsForOffline(item: FeedItem, full: Boolean): List<String> {
        val urls = ArrayList<String>()
        item.imageUrl?.let { urls.add(it) }
        if (full) {
            item.sourceURL?.let { urls.add(it) }
        }
        item.items?.forEach { urls.addAll(urlsForOffline(it, full)) }
        return urls
    }
}
