package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.ConcurrentHashMap

/**
 * Works out what must be downloaded for an item to be read offline. The answers are kept by item
 * id until [clear] (the app going to the background).
 */
object ItemResolver {
    private val resolved = ConcurrentHashMap<String, List<String>>()

    /** The item's image and those of its child items; with full, also the pages they link to. */
    @JvmStatic
    fun urlsForOffline(item: FeedItem, full: Boolean): List<String> {
        val key = item.id?.let { "$it/$full" }
        key?.let { resolved[it] }?.let { return it }
        val urls = ArrayList<String>()
        item.imageUrl?.let { urls.add(it) }
        if (full) {
            item.sourceURL?.let { urls.add(it) }
        }
        item.items?.forEach { urls.addAll(urlsForOffline(it, full)) }
        key?.let { resolved[it] = urls }
        return urls
    }

    @JvmStatic
    fun clear() {
        resolved.clear()
    }
}
