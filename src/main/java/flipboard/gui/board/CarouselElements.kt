package flipboard.gui.board

/** The pages of the home carousel as its title strip sees them. */
interface CarouselElements {
    fun getPageCount(): Int

    fun getPageTitle(i: Int): CharSequence?

    /** The gap in pixels between the page and its neighbours while scrolling. */
    fun getPageGapForPosition(i: Int): Int

    fun isRemovable(i: Int): Boolean

    fun isLastPageSwipeable(i: Int): Boolean
}
