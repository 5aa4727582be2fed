package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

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

    /** The pagebox kinds the section pages can show. */
    @JvmField
    val SUPPORTED_PAGEBOX_TYPES: Set<String> = setOf("pageboxList", "pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")

    /**
     * The item to show for item: the item itself, or for an activity the item it is about; null when
     * there is nothing to show (an activity about no item).
     */
    @JvmStatic
    fun resolve(item: FeedItem): FeedItem? = when {
        item.isActivityItem -> item.refersTo

        else -> item
    }

    /** Whether a home-screen widget can show the item: a story, picture, video or album, not a section, ad or sidebar. */
    @JvmStatic
    fun isWidgetEligible(item: FeedItem): Boolean =
            (item.isPost || item.isStatus || item.isImage || item.isVideo || item.isAlbum) && item.flintAd == null

    /** Whether the item can be shown: it has a type, and a section cover has an item or image to show. */
    @JvmStatic
    fun isValid(item: FeedItem): Boolean =
            item.type != null && (!item.isSectionCover || item.mainItem != null || item.coverImage != null)

    /** Responses the web views' client fetched itself, and their bytes: images, the app's own stories, RSS stories, the rest. */
    @JvmField val imageCount = AtomicInteger()
    @JvmField val imageBytes = AtomicLong()
    @JvmField val flipmagCount = AtomicInteger()
    @JvmField val flipmagBytes = AtomicLong()
    @JvmField val rssCount = AtomicInteger()
    @JvmField val rssBytes = AtomicLong()
    @JvmField val otherCount = AtomicInteger()
    @JvmField val otherBytes = AtomicLong()

    @JvmStatic
    fun clear() {
        resolved.clear()
    }
}
