package flipboard.gui.item

/**
 * The paged detail view of an item. Of it, the compiled code uses the contract of its pages: an
 * item view that can be one of them.
 */
class FlipmagDetailView private constructor() {

    /** A page of the detail view. */
    interface DetailPageItem {
        /** Whether the page shows the action (a layout action of the item's action bar) as selected. */
        fun isItemSelected(layoutAction: Int): Boolean

        /** Whether a tooltip may be shown over the page. */
        fun canShowTooltip(): Boolean

        /** Whether the page is the one shown; a page that is not does not count as visible. */
        fun setIsCurrentPage(enabled: Boolean)
    }
}
