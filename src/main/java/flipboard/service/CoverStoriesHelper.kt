package flipboard.service

/**
 * Keeps the cover of the cover stories section up to date after it loaded new items.
 */
object CoverStoriesHelper {
    /** The first item that can be a cover becomes the section's cover item; observers are told. */
    fun update(section: Section) {
        val cover = section.items.firstOrNull { !it.isSidebar && SectionCovers.isValid(it) } ?: return
        if (cover != section.coverItem) {
            section.coverItem = cover
            section.notifyObservers(Section.SectionMessageType.NEW_COVER_ITEM, cover)
        }
    }
}
