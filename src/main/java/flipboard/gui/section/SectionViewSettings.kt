package flipboard.gui.section

import flipboard.util.Log2

/** Settings of the section pager: how far a pull must go to count, and its log. */
object SectionViewSettings {
    private val log: Log2 = Log2.create("section_view")

    /** The fraction of the page that a pull past either end must cover to refresh or load more. */
    @JvmStatic
    fun getOverFlipThreshold(): Float = 0.25f

    @JvmStatic
    fun getLog(): Log2 = log
}
