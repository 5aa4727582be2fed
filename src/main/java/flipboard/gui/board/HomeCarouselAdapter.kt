/*
 * Drives the home carousel pager: it builds an ordered list of CarouselPage entries (profile page,
 * cover stories, one page per favorite section, then a find-passion page), creates and tears down
 * a view for each page, and animates the header, titles and neighbouring pages as the pager
 * scrolls. setSections replaces the list and calls notifyDataSetChanged, after which the pager
 * calls getItemPosition for each live view; that call re-indexes surviving pages and refills the
 * pageViews cache. instantiateItem and destroyItem keep pageViews, headerPage, findPassionPage,
 * currentFlipView and the per-page lifecycle callbacks in step. currentPosition is written only by
 * onPageSelected and feeds the enabling, translation and scroll-offset logic, while a non-null
 * currentFlipView suspends transformPage.
 */
package flipboard.gui.board

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.HintPopup
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionPageGrouper
import flipboard.gui.section.SectionView
import flipboard.io.MessageBus
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.HintStore
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.MathUtil
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils
import flipboard.util.FlipboardUtils
import flipboard.util.logThrowable
import flipboard.util.FirstLaunch
import flipboard.util.OnboardingPrefs
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import flipboard.util.activityFromView
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Acts as its own adapter, page change listener and page transformer, so the init block hooks it
 * into the pager passed here. onSectionOpenListener receives a section and a fraction from 0 to 1
 * as that section's flip view moves between its first page and the next.
 */
class HomeCarouselAdapter(
        private val activity: FlipboardActivity,
        viewPager: ViewPager,
        private val headerView: HomeCarouselHeaderView,
        val slidingTitleLayout: SlidingTitleLayout,
        private var onCreateBoardClickListener: (TopicInfo) -> Unit,
        private val onSectionOpenListener: (Section, Float) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, ViewPager.PageTransformer, CarouselElements {

    /**
     * Pager index of the selected page, starting at 0 until the first onPageSelected call.
     */
    var currentPosition: Int = 0
        private set

    /**
     * Flip view of a section that has been flipped past its first page; while it is non-null,
     * transformPage leaves page translations as they are.
     */
    var currentFlipView: FlipView? = null
        private set

    /**
     * Set when the matching view is instantiated and nulled in destroyItem, so both are null
     * whenever the pager holds no such view.
     */
    var headerPage: ProfilePageView? = null
    var findPassionPage: FindPassionView? = null

    /**
     * Saved state for the section page at the given position, consumed when that page is instantiated.
     */
    var savedState: Pair<Int, Bundle?>? = null

    /**
     * Becomes true the first time setSections gets a non-empty list and is not reset anywhere
     * here.
     */
    var favoritesLoaded = false
    var pages = listOf<CarouselPage>()
    /**
     * View per adapter position, filled by instantiateItem and getItemPosition and emptied by
     * destroyItem; the scroll and enable logic looks up neighbours here by position.
     */
    val pageViews = SparseArray<View>()

    /**
     * The header height plus its bottom margin is the top offset used for the find-passion padding
     * and the refresh spinner.
     */
    private val headerHeight by ViewBindings.bindDimension(activity.resources, R.dimen.home_carousel_header_height)
    private val headerBottomMargin by ViewBindings.bindDimension(activity.resources, R.dimen.home_carousel_header_bottom_margin)
    /**
     * Unit for every neighbour translation below; pages peek by multiples of this gap.
     */
    private val pageGap by ViewBindings.bindContextDimension(activity, R.dimen.home_carousel_scrolling_item_border_inside)

    /**
     * Remote ids of the favorite sections, used to pick which title events trigger a redraw of the
     * titles.
     */
    private var sectionIds: List<String> = listOf()
    /**
     * Run once after the next non-empty setSections call; callbacks added while the list is still
     * empty wait until then.
     */
    var pendingCallbacks: List<() -> Unit> = listOf()

    init {
        slidingTitleLayout.setPager(viewPager)
        // With two offscreen pages per side, the pages at currentPosition ± 1 are normally
        // attached, so the scroll code usually finds them in pageViews.
        viewPager.offscreenPageLimit = 2
        viewPager.setPageTransformer(true, this)
        viewPager.addOnPageChangeListener(this)
        // An empty list still yields three pages (profile, cover stories, find passion), so the
        // carousel is usable before favorites arrive.
        setSections(listOf())

        // Debouncing for 200 ms collapses a burst of title changes into a single redraw; the
        // subscription ends with the activity.
        ObservableUtil.forUi(sectionTitleBus.events()
                .filter { it.remoteid in sectionIds }
                .debounce(200, TimeUnit.MILLISECONDS))
                .doOnNext {
                    slidingTitleLayout.setElements(this)
                }
                .bindToActivity(activity)
                .subscribe()

        // On each pause, every section view still attached is deactivated; the subscription stops
        // at destroy.
        activity.lifecycle().filter { it == ActivityEvent.PAUSE }.doOnNext {
            pages.mapNotNull { it as? CarouselPage.SectionCarouselPage }.forEach { it.sectionView?.deactivate() }
        }.takeUntil(activity.lifecycle().filter { it == ActivityEvent.DESTROY }).subscribe()
    }

    /**
     * Rebuilds pages from scratch. With sections A and B the list becomes Profile, CoverStories, A
     * at 2, B at 3 and FindPassion at 4, so count is 5; each section page takes the list size at
     * insertion as its index.
     */
    fun setSections(sectionList: List<Section>) {
        if (log.debugEnabled) log.log("[setFavorites] ${sectionList.map { it.displayTitle }}")
        val newPages = ArrayList<CarouselPage>(sectionList.size + 3).apply {
            add(CarouselPage.ProfilePage(headerPosition))
            add(CarouselPage.SectionCarouselPage(coverStoriesPosition, FlipboardManager.instance.user.coverStories))
            sectionList.forEach { section ->
                add(CarouselPage.SectionCarouselPage(size, section))
            }
        }

        sectionIds = sectionList.map { it.tocSection.remoteid }
        newPages.add(CarouselPage.FindPassion(newPages.size))
        // Captured before pages is replaced, so a different section object now at the same
        // position can be told apart by identity below.
        val shown = (pages.getOrNull(currentPosition) as? CarouselPage.SectionCarouselPage)?.section
        pages = newPages
        if (log.debugEnabled) log.log("               -> $newPages")
        slidingTitleLayout.setElements(this)
        // Clear view cache
        pageViews.clear()
        // The pager calls getItemPosition for each live view during this call, which puts the
        // surviving views back into the just-cleared cache under their new positions.
        notifyDataSetChanged()
        updateNeighborEnabled(currentPosition)
        // The page shown may hold another section now (a new user's cover stories): it loads as
        // on a page change.
        (pages.getOrNull(currentPosition) as? CarouselPage.SectionCarouselPage)?.section?.takeIf { it !== shown }?.prefetch()
        if (sectionList.isNotEmpty()) {
            // The list is swapped out before posting, so callbacks queued while these run are kept
            // for a later call instead of being lost or run twice.
            val callbacks = pendingCallbacks
            pendingCallbacks = listOf()
            FlipboardManager.instance.postToMainThread {
                callbacks.forEach { it() }
            }
            favoritesLoaded = true
        }
        // Posted so that views laid out after the data change get their starting translation from
        // the current position.
        FlipboardManager.instance.postToMainThread { updatePageTransforms() }
    }

    /**
     * The last position always holds the find-passion page.
     */
    fun isLastPosition(i: Int): Boolean = i == count - 1

    override fun getCount(): Int = pages.size

    /**
     * Each branch tags its root view with the page, which is how destroyItem, getItemPosition and
     * transformPage find the page again.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val view = when (page) {
            is CarouselPage.ProfilePage -> ProfilePageView(container.context).apply {
                tag = page
                container.addView(this)
                headerPage = this
            }
            is CarouselPage.FindPassion -> FindPassionView(activity, onCreateBoardClickListener).run {
                val flipper = FrameLayout(container.context)
                flipper.tag = page
                flipper.setPadding(0, headerHeight + headerBottomMargin, 0, 0)
                flipper.addView(view)
                container.addView(flipper)
                findPassionPage = this
                flipper
            }
            is CarouselPage.SectionCarouselPage -> {
                val sectionPage = page.section
                val sectionView = SectionView("home_carousel", true, sectionPage, null, false, false, true,
                        null, getActivity = { activity }).apply {
                    page.sectionView = this
                }
                FLSwipeRefreshLayout(container.context).apply {
                    tag = page
                    addView(sectionView.contentView)
                    // The spinner starts below the header, its margin and the title bar, and can
                    // be pulled pullDistance further.
                    val titleHeight = headerHeight + headerBottomMargin + activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_title_bar_height)
                    val pullDistance = activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset)
                    setProgressViewOffset(false, titleHeight, titleHeight + pullDistance)
                    setColorSchemeResources(R.color.brand_red)
                    setOnRefreshListener { flipboard.service.SectionUpdater.refreshSection(page.section, false) }
                    // Load states map to "still refreshing" and only false values pass the filter,
                    // so this only stops the spinner when a load completes or fails; the swipe
                    // gesture starts it. The subscription is bound to this view.
                    ObservableUtil.forUi(page.section.updates.events().bindToView(this).map { it !is Section.LoadState.LoadCompleted && it !is Section.LoadState.LoadFailed }.filter { refreshing -> !refreshing })
                            .subscribe { refreshing ->
                                isRefreshing = refreshing
                            }
                    container.addView(this)

                    // Kept on the page so destroyItem can unregister the exact callback it added
                    // here.
                    page.lifecycleCallback = FlipboardActivity.LifecycleCallback {
                        sectionView.activate()
                    }
                    activity.addLifecycleCallback(page.lifecycleCallback)
                }.also { tab ->
                    sectionView.flipView.addPageChangeListener(object : FlipView.OnPageScrollListener {
                        // Values within 0.001 of either end snap to 0 or 1, so listeners see exact
                        // end states.
                        override fun onPageScrolled(itemPercent: Float, leftPosition: Int, rightPosition: Int) {
                            var finalItemPercent = itemPercent
                            if (finalItemPercent < 0.001) {
                                finalItemPercent = 0f
                            } else if (finalItemPercent > 0.999) {
                                finalItemPercent = 1f
                            }

                            // Both cases report progress from the first flip page's side: with
                            // leftPosition 0 and itemPercent 0.25 the listener gets 0.75.
                            if (rightPosition == 0) {
                                onSectionOpenListener(page.section, finalItemPercent)
                            } else if (leftPosition == 0) {
                                onSectionOpenListener(page.section, 1 - finalItemPercent)
                            }

                            // Pulls neighbouring carousel pages along while the first flip page
                            // moves. With pageGap 20 and itemPercent 0.5 on the right-hand case,
                            // translation is -10: the previous page moves +30 and the next page
                            // -30, or -40 when cover stories is current. The positions come from
                            // currentPosition, not from this page.
                            if (rightPosition == 0 || leftPosition == 0) {
                                val isPreSwipeWindow = (currentPosition == coverStoriesPosition)
                                // Viewpage pullback code
                                val translation = if (rightPosition == 0) {
                                    -1 * finalItemPercent * pageGap
                                } else {
                                    (finalItemPercent - 1) * pageGap
                                }
                                if (isPreSwipeWindow) {
                                    tab.translationX = translation
                                }
                                if (currentPosition > coverStoriesPosition) {
                                    pageViews[currentPosition - 1]?.translationX = translation * -3
                                }
                                // Skips the case where the next page is find passion.
                                if (currentPosition < count - 1 - 1) {
                                    pageViews[currentPosition + 1]?.translationX = translation * if (isPreSwipeWindow) 4 else 3
                                }
                            }
                        }
                    })
                    sectionView.flipView.addPageSelectListener(object : FlipView.OnPageSelectListener {
                        override fun onPageSelected(newPage: Int, fromUser: Boolean) {
                            // Leaving page 0 marks this flip view as open; coming back to 0 after
                            // it was open submits one preview event and clears it.
                            if (newPage > 0) {
                                currentFlipView = sectionView.flipView
                            } else {
                                if (currentFlipView != null) {
                                    AdUtils.createEvent(
                                            UsageEvent.EventCategory.section,
                                            UsageEvent.EventAction.preview,
                                            sectionView.usageStats)
                                            .submit()
                                }
                                currentFlipView = null
                            }
                        }

                    })

                    sectionView.flipView.setBlockParentTouchesAfterFirstPage(true)
                    // Saved state is used only when its position matches this page, and is cleared
                    // on use so it applies once; otherwise it stays for a later instantiation.
                    val savedState = this@HomeCarouselAdapter.savedState?.let {
                        if (it.first == position) {
                            this@HomeCarouselAdapter.savedState = null
                            it.second
                        } else {
                            null
                        }
                    }
                    sectionView.bindPager(savedState)
                }
            }
        }
        if (log.debugEnabled) log.log("[instantiateItem] $page : NEW (added at $position)")

        // Only the selected page starts enabled; updateNeighborEnabled keeps this true as the
        // selection moves.
        view.isEnabled = position == currentPosition
        //Cache page view
        pageViews.put(position, view)
        return view
    }

    /**
     * Reverses instantiateItem: drops the cache entry, detaches the view and releases whatever the
     * page held.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        pageViews.remove(position)
        view.clearAnimation()
        container.removeView(view)
        val page = view.tag
        if (log.debugEnabled) log.log("[destroyItem] $page : DESTROYED (was at $position)")
        when (page) {
            is CarouselPage.ProfilePage -> headerPage = null
            is CarouselPage.FindPassion -> findPassionPage = null
            is CarouselPage.SectionCarouselPage -> {
                // If the destroyed page was the open section, the listener gets 1f and
                // transformPage resumes.
                if (currentFlipView != null && currentFlipView == page.sectionView?.flipView) {
                    onSectionOpenListener(page.section, 1f)
                    currentFlipView = null
                }
                page.lifecycleCallback?.let { activity.removeLifecycleCallback(it) }
                page.lifecycleCallback = null

                page.sectionView?.deactivate()
                page.sectionView = null
            }
        }

        // Drops views still animating out, so the removed page is not drawn again.
        container.clearDisappearingChildren()
    }


    /**
     * The header, cover stories and last page get no gap; every section page after cover stories
     * gets pageGap.
     */
    override fun getPageGapForPosition(i: Int): Int {
        if (i == headerPosition || i == coverStoriesPosition || isLastPosition(i)) return 0
        return pageGap
    }

    /**
     * Maps each live view to its place in the new list. POSITION_NONE makes the pager destroy the
     * view, both for pages that moved (whose index is updated first) and for pages that are gone.
     */
    override fun getItemPosition(obj: Any): Int {
        val page = (obj as View).tag as CarouselPage
        when (page) {
            is CarouselPage.ProfilePage -> {
                // The profile page always stays first, so it is never moved.
                pageViews.put(headerPosition, obj)
                if (log.debugEnabled) log.log("[getItemPosition] $page : UNCHANGED")
                return POSITION_UNCHANGED
            }
            is CarouselPage.FindPassion -> {
                // Find passion always takes the last slot; going from 2 to 3 favorites moves it
                // from 4 to 5, so its index is updated and POSITION_NONE returned.
                val pageIndex = count - 1
                pageViews.put(pageIndex, obj)
                return if (page.index != pageIndex) {
                    if (log.debugEnabled) log.log("[getItemPosition] $page : ${page.index} -> $pageIndex")
                    page.index = pageIndex
                    POSITION_NONE
                } else {
                    if (log.debugEnabled) log.log("[getItemPosition] $page : UNCHANGED")
                    POSITION_UNCHANGED
                }
            }
            is CarouselPage.SectionCarouselPage -> {
                // A missing section is a normal removal here, so no warning is reported; so is
                // another section object under the same id (a new user's), whose page is made anew.
                val i = indexOfSection(page.section.tocSection.remoteid, false)
                if (i == POSITION_NONE || getSectionAt(i) !== page.section) {
                    if (log.debugEnabled) log.log("[getItemPosition] $page : REMOVED")
                } else {
                    // setSections builds fresh page objects, so the section view is copied to the
                    // instance now in pages, letting pause handling and destroyItem reach the live
                    // view.
                    pageViews.put(i, obj)
                    // Carry the section view over to the page instance now held at this position
                    val it = pages[i] as CarouselPage.SectionCarouselPage
                    if (it !== page) {
                        it.sectionView = page.sectionView
                    }

                    return if (page.index != i) {
                        if (log.debugEnabled) log.log("[getItemPosition] $page : ${page.index} -> $i")
                        page.index = i
                        POSITION_NONE
                    } else {
                        if (log.debugEnabled) log.log("[getItemPosition] $page : UNCHANGED")
                        POSITION_UNCHANGED
                    }
                }
            }
        }
        // Reached only for sections no longer in the list or replaced by another object.
        return POSITION_NONE
    }

    /**
     * Returns null for the profile and find-passion pages; an index outside pages throws.
     */
    fun getSectionAt(i: Int): Section? {
        val it = pages[i]
        return if (it is CarouselPage.SectionCarouselPage) it.section else null
    }

    override fun getPageCount(): Int = count

    /**
     * instantiateItem returns the root view itself as the page key.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean = view === o


    /**
     * Returns the first section page whose section matches the remote id, or POSITION_NONE; when
     * warn is set, a miss is logged with both the adapter's and the model's page lists.
     */
    fun indexOfSection(sectionId: String, warn: Boolean = true): Int {
        val index = pages.indexOfFirst { it is CarouselPage.SectionCarouselPage && it.section.matchesRemoteId(sectionId) }
        if (index >= 0) return index
        if (warn) {
            val ex = RuntimeException("Section not found in Home Carousel")
            logThrowable(ex, FlipboardUtils.Severity.WARNING,
                    "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${MessageBus.currentPages()}")

        }
        return POSITION_NONE
    }

    override fun isRemovable(i: Int): Boolean = isLastPosition(i)

    override fun isLastPageSwipeable(i: Int): Boolean = AndroidUtil.isTablet() && isLastPosition(i)

    /**
     * Sections without a title show an ellipsis; the profile page has no title.
     */
    override fun getPageTitle(i: Int): CharSequence? {
        return when (val page = pages[i]) {
            is CarouselPage.ProfilePage -> null
            is CarouselPage.FindPassion -> AppInfo.app.getString(if (AndroidUtil.isTablet()) R.string.find_your_passion_title else R.string.find_your_passion_title_intl)
            is CarouselPage.SectionCarouselPage -> page.section.displayTitle?.toUpperCase() ?: "\u2026"
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * currentTotal is position plus fraction, e.g. page 2 scrolled a quarter is 2.25.
     */
    override fun onPageScrolled(currentPage: Int, currentOffset: Float, currentOffsetPixels: Int) {
        val currentTotal = currentPage + currentOffset

        // Scroll offset past the ends of the carousel, passed to the header
        val scrollOffset = when {
            currentTotal < headerPosition + 1 -> currentTotal - (headerPosition + 1)
            currentTotal > count - 1 - 1 -> currentTotal - (count - 1 - 1)
            else -> 0f
        }

        HomeCarouselHeaderView.setCarouselProgress(headerView, scrollOffset)
        slidingTitleLayout.applyProgress(scrollOffset, findPassionPage?.expandThreshold ?: 1f, findPassionPage?.collapseThreshold ?: 0f)

        // Equals 1 while on or before the header page and falls to 0 one page further.
        val headerProgress = 1f - MathUtil.clamp(currentTotal - headerPosition, 0f, 1f)
        headerPage?.let { headerPage ->
            if (!headerPage.hintsShown && headerProgress == 1F) {
                headerPage.hintsShown = true
                if (OnboardingPrefs.getOnboardingState() >= 3) {
                    // The first spec matching the header's current content page and allowed by the
                    // hint store wins; if its anchor view is missing, no popup is shown.
                    val hintPopupData: HintPopupSpec? = listOf(HintPopupSpec.TOC_TILE_OPTIONS, HintPopupSpec.MAGAZINE_TILE_OPTIONS)
                            .firstOrNull { spec ->
                                headerPage.contentPage == spec.requiredContentPage && HintStore.getInstance().shouldShow(spec.hintType)
                            }
                    hintPopupData?.let { hint ->
                        val anchorView = headerPage.viewFlipper.findViewById<View>(hint.anchorViewId) ?: return@let
                        val layoutInflater = LayoutInflater.from(headerPage.context)
                        val textView = layoutInflater.inflate(R.layout.hint_popover_content, null) as TextView
                        textView.setText(hint.hintStringResId)
                        HintPopup(headerPage.context, anchorView, textView, HintPopup.Orientation.VERTICAL,
                                ContextCompat.getColor(headerPage.context, R.color.brand_red), { anchorView.performClick() }).apply {
                            autoDismiss = true
                            // The hint counts as shown only once the popup is dismissed.
                            setOnDismissListener { HintStore.getInstance().markShown(hint.hintType) }
                            show()
                        }
                        AdUtils.logHintShown(hint.usageType, FirstLaunch.getSignupMethod())
                    }
                }
            } else if (headerPage.hintsShown && headerProgress != 1F) {
                // if the progress is 1, that means we are still on the main view, not into another carousel page
                headerPage.hintsShown = false
                AndroidUtil.dismissKeyboard(headerPage.activityFromView() as Activity)
            }
        }

        // Progress of the find your passion page animation
        val passionProgress = MathUtil.clamp(currentTotal + 1 - (count - 1), 0f, 1f)
        findPassionPage?.applyProgress(passionProgress)
    }

    /**
     * Prefetches the newly shown section each time its page is selected.
     */
    override fun onPageSelected(position: Int) {
        currentPosition = position
        updateNeighborEnabled(position)
        // The section of the page now shown loads, when it has not yet or was left since.
        getSectionAt(position)?.prefetch()
    }

    /**
     * At position 0 the lookup of -1 returns null, so nothing is changed there.
     */
    private fun updateNeighborEnabled(position: Int) {
        pageViews[position]?.isEnabled = true
        pageViews[position - 1]?.isEnabled = false
        pageViews[position + 1]?.isEnabled = false
    }

    /**
     * position is the page's offset from the current page (negative to the left); backwards means
     * at or right of centre. Index 1 and 2 are checked before lastElement, so a last section in
     * those slots uses the inner branches. With pageGap 20, a section at index 2 and position 0.5
     * moves -40.
     */
    override fun transformPage(view: View, position: Float) {
        if (currentFlipView == null) {
            when (val page = view.tag) {
                is CarouselPage.FindPassion -> {
                    // Find passion sits at index 2 only when there are no favorites.
                    view.translationX = if (page.index == 2) -3 * position * pageGap else -2 * position * pageGap
                }
                is CarouselPage.SectionCarouselPage -> {

                    val backwards: Boolean = position >= 0
                    val lastElement: Int = count - 2

                    view.translationX = when (page.index) {
                        1 -> {
                            if (backwards) {
                                (-pageGap).toFloat()
                            } else if (page.index == lastElement) {
                                -3 * position * pageGap - pageGap
                            } else {
                                -4 * position * pageGap - pageGap.toFloat()
                            }
                        }
                        2 -> {
                            if (backwards) {
                                -4 * position * pageGap
                            } else if (page.index == lastElement) {
                                -2 * position * pageGap
                            } else {
                                -3 * position * pageGap
                            }
                        }
                        lastElement -> {
                            if (backwards) {
                                -3 * position * pageGap
                            } else {
                                -2 * position * pageGap
                            }
                        }
                        else -> {
                            -3 * position * pageGap
                        }
                    }
                }
            }


        }
    }

    /**
     * Applies transformPage to every cached view with offset key minus currentPosition, e.g. key 3
     * with current 1 gives 2.0.
     */
    private fun updatePageTransforms() {
        (0 until pageViews.size()).forEach { pageIndex ->
            val adapterPage = pageViews.keyAt(pageIndex)
            transformPage(pageViews[adapterPage], adapterPage.toFloat() - currentPosition)
        }
    }
}
