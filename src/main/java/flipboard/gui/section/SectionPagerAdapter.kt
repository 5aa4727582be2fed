package flipboard.gui.section

import android.support.v4.view.PagerAdapter
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.OverlayContainerView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionItem
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardCarouselView
import flipboard.gui.section.item.StoryboardVideoView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.util.SocialHelper
import flipboard.util.activityFromView

/**
 * The pages of a section for its flip view: one page per group, built when the pager asks for it.
 * A regular group gets a page with an item view per item; a loading or empty group the no-content
 * page. Each page sits in a [FlippingContainer] that knows its position. The view of each item is
 * the one for its type ([createItemView]); the item views of the page shown are the active ones.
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
            setItemsActive(current, false)
            if (current != null) {
                onFlip()
            }
            current = container
            container.page?.onStateChange(true)
            setItemsActive(container, true)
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
            // The section's menu: a magazine's options, and stopping to contribute for its contributors;
            // composing into the user's own magazines; blocking the user of another's profile; the
            // content guide and search on tablets (their screens are the tablet ones).
            val user = FlipboardManager.instance.user
            it.inflateMenu(R.menu.section_screen)
            it.menu.findItem(R.id.section_edit_magazine).isVisible = section.isMagazine
            it.menu.findItem(R.id.section_remove_self_as_contributor).isVisible = section.contributors.orEmpty().any { c -> c.userid == user.uid }
            it.menu.findItem(R.id.menu_flip_compose).isVisible = user.getMagazine(section.remoteId) != null
            it.menu.findItem(R.id.section_block_user_toggle).isVisible = section.isFlipboardProfile && !section.isOwnedBy(user)
            it.menu.findItem(R.id.section_block_user_toggle).isChecked = section.isBlocked
            // The block item shows the state of the moment each time the menu opens.
            it.setMenuCallbacks(null, object : MenuBuilder.Callback {
                override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem) = false
                override fun onMenuModeChange(menu: MenuBuilder) {
                    menu.findItem(R.id.section_block_user_toggle).isChecked = section.isBlocked
                }
            })
            it.menu.findItem(R.id.section_open_content_drawer).isVisible = AppInfo.isTablet
            it.menu.findItem(R.id.section_open_search).isVisible = AppInfo.isTablet
            it.addMenuListener(menuListener)
            it.title = section.getTitle()
            it.titleView?.setOnClickListener(titleClickListener)
        }
        val inflater = LayoutInflater.from(activity)
        for (item in group.items) {
            val itemView = createItemView(inflater, page, section, group, item, ItemViewFlags(), false, true,
                    clickListener, longClickListener, sectionViewUsageTracker = usageStats)
            if (itemView is StoryBoardCarouselView) {
                itemView.onHorizontalPageChange = onFlip
            }
            page.addItemViewHolder(itemView)
        }
        page.refreshItems()
        return page
    }

    /** The item views of the page in the container are told whether they are the ones shown. */
    private fun setItemsActive(container: FlippingContainer?, active: Boolean) {
        val page = container?.page as? SectionPage ?: return
        for (itemView in page.itemViewHolders) {
            itemView.setActive(active)
            itemView.setStoryBoardActive(active)
        }
    }

    /** Whether a post may show its image to the edges of its area, or must. */
    class ItemViewFlags(val canFullBleed: Boolean = false, val mustFullBleed: Boolean = false)

    companion object {
        /**
         * The view for an item of the section, by the item's type: a storyboard shows its children
         * in a carousel (not inside another carousel), a round-up its own item above its similar
         * items (when round-ups are shown, not in an item's detail view), an image with overlays
         * the overlays over it, an audio item an [AudioView] (a tap plays it), any other item a post.
         * Taps and long taps on the view go to the listeners, with the item as the view's tag.
         */
        @JvmStatic
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup, section: Section, group: SectionGroup?, item: FeedItem,
                           flags: ItemViewFlags, inCarousel: Boolean, showRoundUp: Boolean,
                           clickListener: View.OnClickListener, longClickListener: View.OnLongClickListener,
                           isDetailView: Boolean = false, sectionViewUsageTracker: SectionEvents? = null): SectionItem {
            val context = inflater.context
            val adSource = group?.adSource
            val refersTo = item.refersTo
            val itemView: SectionItem = when {
                adSource != null -> (inflater.inflate(R.layout.item_ad, parent, false) as AdItemView).also {
                    it.bindAd(section, adSource, "layout")
                }
                // The page of users to follow that the paginator places among the pages.
                item.type == "follow_discovery" -> (inflater.inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView).also {
                    it.sectionViewUsageTracker = sectionViewUsageTracker
                }
                item.isStatus -> inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                // An activity shows who did what above the view of the item it refers to.
                item.isActivityItem && refersTo != null -> (inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView).also {
                    it.setChildView(createItemView(inflater, it, section, group, refersTo, flags, inCarousel, showRoundUp,
                            clickListener, longClickListener, isDetailView, sectionViewUsageTracker))
                }
                item.isStoryBoard && !inCarousel -> StoryBoardCarouselView(context).also {
                    it.storyBoardClickListener = clickListener
                    it.storyBoardLongClickListener = longClickListener
                    it.onHorizontalPageChange = {}
                    it.sectionViewUsageTracker = sectionViewUsageTracker
                    it.setViewFlags(flags)
                }
                item.isRoundUp && showRoundUp && !isDetailView -> RoundUpItemView(context).also {
                    it.sectionViewUsageTracker = sectionViewUsageTracker
                    val child = createItemView(inflater, it, section, group, item, flags, inCarousel, false,
                            clickListener, longClickListener, isDetailView, sectionViewUsageTracker)
                    child.bind(section, item)
                    it.setChildView(child)
                }
                item.isVideoAd() -> inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView
                item.customizerVideoUrl != null -> StoryboardVideoView(context)
                item.isImage && ObservableUtil.isNotEmpty(item.overlayCustomizations) -> OverlayContainerView(context).also {
                    // The overlays of the item's one page.
                    it.setIndex(0)
                }
                item.isAudio -> AudioView(context)
                else -> PostItemView(context).also {
                    it.setCanFullBleed(flags.canFullBleed)
                    it.setMustFullBleed(flags.mustFullBleed)
                }
            }
            itemView.view.tag = item
            if (itemView !is AudioView) {
                // An audio view plays its item when tapped.
                itemView.view.setOnClickListener(clickListener)
            }
            itemView.view.setOnLongClickListener(longClickListener)
            // The flip button (action 0) flips the item into a magazine.
            itemView.setActionClickListener(0, View.OnClickListener {
                SocialHelper.flipItem(it.activityFromView(), itemView.view, section, item, "layout")
            })
            return itemView
        }
    }
}
