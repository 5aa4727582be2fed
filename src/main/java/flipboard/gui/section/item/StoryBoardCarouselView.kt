/*
 * Shows a storyboard feed item as a horizontally swiping carousel of child pages, companion ads
 * and multi-page overlay spreads, drawn over a panning background image. bind turns the item's
 * children and companion ads into a CarouselItem list and hands it to the CarouselView, which
 * calls back createItemView to build each page view. Page changes come in through onPageSelected
 * and onPageScrolled, which move the background, switch CarouselPage activity and record display
 * metrics. setStoryBoardActive starts and stops the view-level timing and ad-event counting. bind
 * must run before any page is created or selected, because section and carouselItems are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.app.flipping.FlipStateNotifier
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.SectionPagerAdapter
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.AdMetrics
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.MathUtil
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.listeners.FeedItemHost
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import flipboard.util.activityFromView
import flipboard.util.bindToView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Acts as its own carousel adapter and page-change listener, and registers itself with the
 * CarouselView in bind.
 */
class StoryBoardCarouselView(context: Context) : FrameLayout(context),
    ViewPager.OnPageChangeListener,
    CarouselView.CarouselAdapter<StoryBoardCarouselView.CarouselItem>,
    SectionItem,
    FeedItemHost {

    /**
     * These three must be assigned before createItemView or a real page change reaches them, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var storyBoardClickListener: View.OnClickListener
    lateinit var storyBoardLongClickListener: View.OnLongClickListener
    lateinit var onHorizontalPageChange: () -> Unit
    var feedItem: FeedItem? = null
    var sectionViewUsageTracker: SectionEvents? = null

    /**
     * Page number of an item's first page; only pages at this index count as cover pages for
     * display metrics.
     */
    val defaultIndex: Int = 0
    /**
     * Carousel positions of the first and last page of a multi-page span, -1 when there is none;
     * onPageScrolled moves the background off screen outside this range.
     */
    var multiPageStartIndex = -1
    var multiPageEndIndex = -1
    private val carouselViewHolder = bindView<CarouselView>(R.id.carousel_view)
    private val panningBackgroundImageViewHolder = bindView<PanningImageView>(R.id.panning_background_image)

    private lateinit var carouselItems: List<CarouselItem>
    /**
     * Stays -1 until the first onPageSelected; setStoryBoardActive and onPageSelected skip their
     * work while it is negative.
     */
    var lastPosition: Int = -1
    /**
     * Kept so onPageScrolled can work out the scroll delta since the previous callback.
     */
    var lastPositionOffsetPixels: Int = 0
    private lateinit var section: Section
    /**
     * Reset to zero on each activation and read once on deactivation for the viewed metric.
     */
    private val adViewCount = AtomicInteger(0)
    /**
     * Distinct items whose display metric fired during the current activation; its size goes into
     * the viewed metric, and it is cleared on deactivation.
     */
    private val trackedItems = arrayListOf<FeedItem>()

    private var viewSubscription: Subscription? = null
    // time at which the storyboard became active, -1 while inactive
    var storyBoardStartTime: Long = -1

    /**
     * Must be set through setViewFlags before createItemView reaches its default branch.
     */
    private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags

    val carouselView: CarouselView by carouselViewHolder
    val panningBackgroundImageView: PanningImageView by panningBackgroundImageViewHolder

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    override fun getItemPosition(item: CarouselItem): Int {
        return 0
    }

    /**
     * Picks the page view by case: a hidden item gets a flagged placeholder, a multi-page item or
     * an image with overlay customizations gets an OverlayContainerView, any other feed item gets
     * a regular section item view, and a CarouselItem built from an Ad gets an ad view.
     */
    override fun createItemView(storyBoardCarouselItem: CarouselItem, reuseView: View?, parent: ViewGroup): View {
        val feedItem = storyBoardCarouselItem.item
        val index = storyBoardCarouselItem.index
        val ad = storyBoardCarouselItem.ad

        val view: View
        if (feedItem != null) {
            if (FlipboardManager.instance.user.isItemHidden(feedItem)) {
                val flaggedItem = FlaggedItemView(context, this)
                val flaggedItemText = flaggedItem.view.findViewById<View>(R.id.removed_text) as FLTextIntf
                flaggedItemText.setText(resources.getString(R.string.story_hidden_label_title))
                view = flaggedItem.view
                view.setOnClickListener(storyBoardClickListener)
                view.setOnLongClickListener(storyBoardLongClickListener)
            } else if (feedItem.isMultiPage) {
                // Only the first page of a multi-page span sets the shared background image, so it
                // is loaded once per span.
                if (index == 0) {
                    panningBackgroundImageView.setImage(feedItem.image)
                }
                val storyBoardOverlayContainer = OverlayContainerView(context)
                // The overlay may use the area between the header and the parent height less the
                // header; for a 1000 px parent and a 100 px header, the bounds are 100 to 900.
                val yLimit = parent.measuredHeight - carouselView.getHeaderHeight()
                storyBoardOverlayContainer.setBounds(carouselView.getHeaderHeight(), yLimit)
                storyBoardOverlayContainer.setIndex(index)
                storyBoardOverlayContainer.bind(section, feedItem)
                view = storyBoardOverlayContainer
            } else if (feedItem.isImage && ObservableUtil.isNotEmpty(feedItem.overlayCustomizations)) {
                val storyBoardOverlayContainer = OverlayContainerView(context)
                val yLimit = parent.measuredHeight - carouselView.getHeaderHeight()
                storyBoardOverlayContainer.setBounds(carouselView.getHeaderHeight(), yLimit)
                storyBoardOverlayContainer.setIndex(index)
                storyBoardOverlayContainer.bind(section, feedItem)
                view = storyBoardOverlayContainer
            } else {
                val sectionItem = SectionPagerAdapter.createItemView(LayoutInflater.from(context), parent,
                    section, null, feedItem, storyBoardViewFlags, true, false,
                    storyBoardClickListener, storyBoardLongClickListener,
                    isDetailView = false, sectionViewUsageTracker = sectionViewUsageTracker)
                sectionItem.bind(section, feedItem)
                sectionItem.view.setOnClickListener(storyBoardClickListener)
                sectionItem.view.setOnLongClickListener(storyBoardLongClickListener)
                // A click on child 0 flips the item through StoryBoardClickHandler.
                sectionItem.setChildClickListener(0, StoryBoardClickHandler(this, sectionItem, feedItem))
                sectionItem.setTopOffset(carouselView.getHeaderHeight())
                view = sectionItem.view
            }
        } else {
            // A null feed item means the CarouselItem was built from an Ad, so an ad view is
            // shown.
            val adItemView = View.inflate(context, R.layout.item_ad, null) as AdItemView
            // This view's own width and height are used to choose the ad asset.
            val asset = ad?.getBestAssetToDisplay(width, height, false)
            adItemView.bindAd(section, AdMetrics.AdDisplayInfo(ad, asset), "layout")
            adItemView.bind(section, ad?.item)
            view = adItemView
        }

        return view
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): StoryBoardCarouselView = this

    private fun getComponentView(): Void? = null

    override fun setChildClickListener(index: Int, onClickListener: View.OnClickListener) {}

    override fun setTopOffset(offset: Int): Boolean = false

    /**
     * Does nothing before the first page selection, and returns the argument unchanged.
     */
    override fun setStoryBoardActive(active: Boolean): Boolean {
        if (lastPosition >= 0) {
            val currentView = carouselView.getViewAt(lastPosition)

            if (active) {
                // The start time marks the storyboard as active and is used for the viewed
                // duration on deactivation.
                storyBoardStartTime = SystemClock.elapsedRealtime()
                trackPageShown(lastPosition)
                if (currentView is OverlayContainerView) {
                    panningBackgroundImageView.startPanning()
                } else if (currentView is CarouselPage) {
                    currentView.setCarouselPageActive(true)
                }

                // count events for this storyboard's ad while it is active
                adViewCount.set(0)
                // Counts only events that are the very same instance as the storyboard's flintAd.
                viewSubscription = AdMetrics.adEvents.observe().doOnNext(
                    Action1<Ad> { ad ->
                        if (ad === feedItem?.flintAd) {
                            adViewCount.incrementAndGet()
                        }
                    }
                ).subscribe()
            } else if (feedItem != null) {
                // submit the metric for the view level
                if (feedItem?.metricValues?.viewed != null && storyBoardStartTime > 0) {
                    val countValue = adViewCount.get()
                    AdMetrics.submitViewedMetric(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - storyBoardStartTime, trackedItems.size, if (countValue != 0) countValue else null)
                }

                // Clearing the start time keeps a second deactivation from submitting the metric
                // again.
                storyBoardStartTime = -1

                if (currentView is OverlayContainerView) {
                    panningBackgroundImageView.stopPanning()
                } else if (currentView is CarouselPage) {
                    currentView.setCarouselPageActive(false)
                }

                if (viewSubscription != null) {
                    viewSubscription!!.unsubscribe()
                }
                viewSubscription = null

                // Emptied so the next activation counts its items afresh.
                trackedItems.clear()
            }
        }

        return active
    }

    fun setViewFlags(itemViewFlags: SectionPagerAdapter.ItemViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }

    override fun getPlaceholderView(index: Int): View? = null

    override fun isInfiniteScroll(): Boolean = false

    /**
     * Shifts the background by the fraction of a page the scroll sits outside the multi-page span.
     * For a span of 2..4 at index 1 with offset 0.25, panning is 1.25 and pan is 0.75, so the
     * image moves right by 75% of the width. At 4.5, pan is -0.5. Inside the span, pan is 0 and
     * the image pans on its own, or follows the finger while a scroll is in progress.
     */
    override fun onPageScrolled(index: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Pixel change since the last callback, which drives manual panning inside the span.
        val dx = positionOffsetPixels - lastPositionOffsetPixels

        // Track our panning bg
        var pan = 0.0f
        val panning = index + positionOffset
        if (panning < multiPageStartIndex) {
            pan = MathUtil.clamp((multiPageStartIndex - panning), 0.0f, 1.0f)
        } else if (panning > multiPageEndIndex) {
            pan = MathUtil.clamp((multiPageEndIndex - panning), -1.0f, 0.0f)
        }

        // Stopped first so automatic panning does not fight the new translation.
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = measuredWidth * pan
        if (pan == 0.0f) {
            // An offset of zero means the pager has settled on a page, so automatic panning
            // resumes.
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(dx)
            }
        }

        lastPositionOffsetPixels = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(i: Int) {
    }

    /**
     * Event fired when a story board is swiped left and right
     */
    override fun onPageSelected(position: Int) {
        // The first call only records the position, because lastPosition is still -1.
        if (carouselView.getViewCount() > 0 && lastPosition >= 0) {
            val lastView = carouselView.getViewAt(lastPosition)
            val currentView = carouselView.getViewAt(position)

            if (position != lastPosition) {
                val lastPage = carouselItems[lastPosition].item
                val currentPage = carouselItems[position].item
                // Pages of one multi-page span share the same FeedItem instance, so swiping within
                // a span sends no swipe event, metrics or callback.
                if (lastPage !== currentPage) {
                    if (currentView is CarouselPage) {
                        currentView.setCarouselPageActive(true)
                    }

                    if (lastView is CarouselPage) {
                        lastView.setCarouselPageActive(false)
                    }

                    trackPageShown(position)

                    // track when story boards swipe left and right
                    val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                    event.set(UsageEvent.CommonEventData.nav_from, feedItem?.getAdditionalUsage()?.get("franchise_source"))
                    event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                    event.set(UsageEvent.CommonEventData.page_num, position)
                    event.submit()

                    onHorizontalPageChange()
                }
            }
        }

        this.lastPosition = position
    }

    /**
     * Only cover pages with a feed item are tracked; ad pages have a null item and are skipped.
     */
    private fun trackPageShown(adPosition: Int) {
        val index = carouselItems[adPosition].index
        val item = carouselItems[adPosition].item

        // Display metrics for the cover page
        if (item != null && index == defaultIndex) {
            sectionViewUsageTracker?.trackItemDisplayed(section, item)

            // For an album, impressions go to its children rather than to the album item itself.
            if (item.isAlbum) {
                // when the page is shown, call trackAdImpression on the children
                item.items?.forEach { trackAdImpression(it) }
            } else {
                trackAdImpression(item)
            }
        }
    }

    /**
     * Only items that have a display metric are tracked; the contains check keeps trackedItems
     * free of duplicates, so its size counts distinct items.
     */
    private fun trackAdImpression(item: FeedItem) {
        item.metricValues?.let { metricValues ->
            metricValues.display?.let {
                AdMetrics.track(it, null, false)

                // save the item to the standard list of tracked items on this storyboard
                if (!trackedItems.contains(item)) {
                    trackedItems.add(item)
                }
            }
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section

        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)

        val carouselItemList = ArrayList<CarouselItem>()
        var items: List<FeedItem>?

        if (item.flintAd == null) {
            // Remove hidden items.
            items = item.items?.filter { !FlipboardManager.instance.user.isItemHidden(it) } ?: emptyList()

            // If every child is hidden or there are none, the first original child is kept, or a
            // new "status" item is made, so the carousel is never empty.
            if (items.isEmpty()) {
                // Force at least one item.
                val firstItem = item.items?.firstOrNull() ?: FeedItem("status")
                items = listOf(firstItem)
            }

            item.items = items
        }

        // Get the list of items to be shown in storyboard carousel.
        items = item.items
        // Each child gives one CarouselItem, or multiPageSpan of them with page numbers 0 to
        // span-1. Children A, B with span 3, and C give positions A0 B0 B1 B2 C0, with start 1 and
        // end 3.
        items?.forEach { childItem ->
            childItem.setParentGroup(feedItem)

            // multi-page storyboard items
            if (childItem.multiPageSpan > 0) {
                var span = childItem.multiPageSpan
                var idx = defaultIndex
                while (span > 0) {
                    if (idx == defaultIndex) {
                        multiPageStartIndex = carouselItemList.size
                    }
                    // With more than one multi-page child, the indices end up describing the last
                    // span added.
                    multiPageEndIndex = carouselItemList.size
                    carouselItemList.add(CarouselItem(childItem, idx))
                    idx++
                    span--
                }
                return@forEach
            }

            carouselItemList.add(CarouselItem(childItem, defaultIndex))
        }

        // get a list of companion ads to be shown in storyboard carousel.
        val companionAds = item.flintAd?.companion_ads
        companionAds?.forEach { ad ->
            // put the companion ad into the carousel list
            if (ad.getIndex() >= 0 || ad.getIndex() == CompanionAds.INDEX_LAST_CAROUSEL_ITEM) {
                val companionAd = ad.getCompanion_ad()
                if (companionAd != null) {
                    val adIndex = if (ad.getIndex() >= 0) findCarouselIndex(ad.getIndex(), carouselItemList) else carouselItemList.size
                    carouselItemList.add(adIndex, CarouselItem(companionAd, defaultIndex))
                    // An ad inserted at or before the span start pushes the whole span right by
                    // one; a span at 1..3 with an ad inserted at 1 becomes 2..4.
                    if (multiPageStartIndex >= 0 && adIndex <= multiPageStartIndex) {
                        multiPageStartIndex++
                        multiPageEndIndex++
                    }
                }
            }
        }

        carouselItems = carouselItemList
        // The items are set before bind, so the carousel can build pages through createItemView.
        carouselView.setItems(carouselItems)
        carouselView.bind(section, item)
    }

    /**
     * The index in the carousel of the target item.
     */
    private fun findCarouselIndex(targetItemIndex: Int, items: List<CarouselItem>): Int {
        // Counts the carousel entries before the first one holding the target child; if none
        // matches, the result is the list size and the ad is appended. Companion ads exist only
        // when flintAd is set, and in that case item.items was not filtered.
        val targetItem = feedItem?.items?.get(targetItemIndex)
        return items.takeWhile { it.item != targetItem }.count()
    }

    /**
     * Both subscriptions are tied to the view with bindToView.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val flipStateNotifier = FlipStateNotifier.getInstance()
        // The start of any flip stops background panning.
        var events = flipStateNotifier.filter(Func1<FlipStateNotifier.FlipStateEvent, Boolean> { event ->
            event.state == FlipStateNotifier.FlipState.FLIP_STARTED
        })
        events = events.subscribeOn(AndroidSchedulers.mainThread())
        var subscription = events.doOnNext(object : Action1<FlipStateNotifier.FlipStateEvent> {
            override fun call(o: FlipStateNotifier.FlipStateEvent) {
                panningBackgroundImageView.stopPanning()
            }
        })
        subscription = bindToView(subscription, this)
        subscription.subscribe()

        // When the user's hidden items change, the carousel refreshes so createItemView runs again
        // and newly hidden items show the flagged placeholder.
        bindToView(FlipboardManager.instance.user.hiddenItemEvents.events(), this)
                .subscribe(object : Action1<Any?> {
                    override fun call(o: Any?) {
                        carouselView.refresh()
                    }
                })
    }

    // Flips the item when the item's child view is clicked.
    private class StoryBoardClickHandler internal constructor(
        private val storyBoard: StoryBoardCarouselView,
        private val sectionItem: SectionItem,
        private val item: FeedItem) : View.OnClickListener {

        /**
         * Flips the child item from the activity holding the storyboard, using the storyboard's
         * section and the "layout" source.
         */
        override fun onClick(v: View) {
            SocialHelper.flipItem(storyBoard.activityFromView(), sectionItem.view,
                storyBoard.section, item, "layout")
        }
    }

    /**
     * Exactly one of item and ad is non-null, set by the chosen constructor; index is the page
     * number within a multi-page span, and 0 for ordinary pages and ads.
     */
    class CarouselItem {

        var index: Int = -1

        val item: FeedItem?

        val ad: Ad?

        constructor(ad: Ad, index: Int) {
            this.item = null
            this.ad = ad
            this.index = index
        }

        constructor(item: FeedItem, index: Int) {
            this.item = item
            this.ad = null
            this.index = index
        }
    }
}
