package flipboard.gui.section

import flipboard.model.FeedItem

/** The feed items a page uses up: its items, and the franchise item whose items it shows. */
object GroupItems {
    @JvmStatic
    fun itemsOf(group: SectionGroup): List<FeedItem> {
        val items = ArrayList<FeedItem>(group.items)
        val franchiseItem: FeedItem? = group.franchise?.item
        if (franchiseItem != null && franchiseItem !in items) {
            items.add(0, franchiseItem)
        }
        return items
    }
}
