package flipboard.gui.section

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.section.item.PostItemView
import flipboard.service.Section

/**
 * The pages of a section for its flip view: one page per group, built when the pager asks for it.
 * A regular group gets a page with an item view per item; a loading or empty group the no-content
 * page. Each page sits in a [FlippingContainer] that knows its position.
 */
class SectionPagerAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val clickListener: View.OnClickListener,
        private val longClickListener: View.OnLongClickListener,
        private val menuListener: Toolbar.OnMenuItemClickListener,
        private val titleClickListener: View.OnClickListener,
        private val onFlip: () -> Unit,
        private val navFrom: String,
        private val showsTitle: Boolean,
        private val showsHeader: Boolean,
        private val isEditable: Boolean,
        private val usageStats: SectionEvents
) : PagerAdapter() {

    var groups: List<SectionGroup> = emptyList()

    private var current: FlippingContainer? = null

    fun notifyChanged() = notifyDataSetChanged()

    override fun getCount(): Int = groups.size

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    /** Pages are rebuilt after a change, since a group at a position may now be another one. */
    override fun getItemPosition(page: Any): Int {
        val container = page as FlippingContainer
        val shown = (container.page as? SectionPage)?.group
        val index = groups.indexOfFirst { it === shown }
        return if (index == container.position) POSITION_UNCHANGED else POSITION_NONE
    }

    override fun instantiateItem(parent: ViewGroup, position: Int): Any {
        val container = FlippingContainer(activity, position)
        container.addView(createPage(groups[position]), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        parent.addView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return container
    }

    override fun destroyItem(parent: ViewGroup, position: Int, page: Any) {
        if (current === page) {
            current = null
        }
        parent.removeView(page as View)
    }

    override fun setPrimaryItem(parent: ViewGroup, position: Int, page: Any) {
        val container = page as FlippingContainer
        if (current !== container) {
            current?.page?.onStateChange(false)
            if (current != null) {
                onFlip()
            }
            current = container
            container.page?.onStateChange(true)
        }
    }

    private fun createPage(group: SectionGroup): SectionPage {
        if (group.pageType == SectionGroup.PageType.LOADING || group.pageType == SectionGroup.PageType.NO_CONTENT) {
            val page = NoContentSectionPage(activity, section, navFrom)
            if (group.pageType == SectionGroup.PageType.LOADING) {
                page.showLoading()
            } else {
                page.hideLoading()
            }
            return page
        }
        val page = SectionPage(activity, group, section, usageStats, navFrom)
        if (!showsTitle) {
            page.hideTitle()
        }
        page.headerView?.visibility = if (showsHeader) View.VISIBLE else View.GONE
        page.headerView?.toolbar?.let {
            it.setOnMenuItemClickListener(menuListener)
            it.titleView?.setOnClickListener(titleClickListener)
        }
        for (item in group.items) {
            val itemView = PostItemView(activity)
            itemView.tag = item
            itemView.setOnClickListener(clickListener)
            itemView.setOnLongClickListener(longClickListener)
            page.addItemViewHolder(itemView)
        }
        page.refreshItems()
        return page
    }
}
