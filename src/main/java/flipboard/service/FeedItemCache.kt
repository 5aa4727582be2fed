package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

/**
 * The items sections have held lately, by id, so an item can still be found after its section
 * replaced its list. The least recently used ones are dropped first.
 */
object FeedItemCache {
    private val items = LruCache<String, FeedItem>(1000)

    @JvmStatic
    fun put(item: FeedItem) {
        val id = item.id ?: return
        items.put(id, item)
    }

    fun get(id: String): FeedItem? = items.get(id)
}
