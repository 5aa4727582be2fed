/*
 * Handles the reply to a mark-as-read request for a batch of items.
 */
package flipboard.service

import flipboard.model.FeedItem

class MarkReadCallback internal constructor(private val items: ArrayList<FeedItem>, private val section: Section) : FlapApi.Callback<Map<*, *>> {

    override fun onSuccess(obj: Map<*, *>) {
        // On success each item's id leaves the shared unread map, and the marking flag is cleared.
        for (item in this.items) {
            (FlipboardManager.getUnreadItems() as MutableMap<String, FeedItem>).remove(item.id)
        }
        // The flag is cleared before markRead is called again, so it already reads false when the
        // next pass starts for items that arrived meanwhile.
        FlipboardManager.getMarkingAsRead().set(false)
        // recursively mark read with the new leftover items
        if (!FlipboardManager.getUnreadItems().isEmpty()) {
            FlipboardManager.instance.markRead(section, null)
        }
    }

    /**
     * On error the flag is cleared but the items stay in the unread map, so a later markRead can
     * send them again.
     */
    override fun onError(msg: String) {
        FlipboardManager.getLog().warning("failed to mark %d items as read", items.size)
        FlipboardManager.getMarkingAsRead().set(false)
    }
}
