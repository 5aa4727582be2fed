/*
 * Lays out and runs one flippable page of a section feed: a ViewGroup that places an optional
 * header, item holders and a footer into fractional areas taken from the group's template.
 * Construction adds the header. Callers then add holders through addItemViewHolder, which adds the
 * footer and raises the header once the template is full. refreshItems binds feed items to holders
 * and sets their padding. onMeasure subtracts scrubber and header height, picks an orientation and
 * measures each holder in its area, sometimes twice to give image posts one shared width; onLayout
 * places them from the same areas. onStateChange, the ViewTimer callbacks and the attach hooks log
 * usage and ad metrics and swap hidden items for placeholders and back.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.gui.FLTextView2
import flipboard.gui.hints.HintOverlayView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.FlaggedItemView
import flipboard.gui.section.item.PageboxItem
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.model.HintType
import flipboard.model.SectionPageTemplate
import flipboard.json.JsonParser
import flipboard.service.AdMetrics
import flipboard.service.HockeyCrashListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.AudioPlayer
import flipboard.toolbox.DataObservable
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.listeners.FeedItemHost
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtils
import flipboard.util.Log2
import flipboard.util.ViewTimer
import net.hockeyapp.android.ExceptionHandler
import rx.Observable
import rx.Subscription
import java.util.concurrent.atomic.AtomicInteger

/**
 * [SectionPage] is one page of a section, laid out from a [SectionPageTemplate].

 * A page may contain a single item, one cover story, or several items.

 */


open class SectionPage(context: Context, val group: SectionGroup, val section: Section, internal val navListener: SectionEvents?,
                       internal val navFrom: String)
    : ViewGroup(context), FlippingPage, HintOverlayView.HintListener, FeedItemHost, ViewTimer.ViewTimerListener {
    val mgr: FlipboardManager = FlipboardManager.instance
    /**
     * Taken from the group at construction; its item count caps addItemViewHolder, and its areas
     * are indexed in step with itemViewHolders and items.
     */
    val template: SectionPageTemplate = group.template
    /**
     * Replaced with group.items in init; measuring and binding index it by the same position as
     * itemViewHolders, so the two lists are expected to line up.
     */
    var items: List<FeedItem> = emptyList()
    var layouts: Log2 = Log2.create(Log2.main, "layouts")
    /**
     * Set in onMeasure to true when the page is narrower than the height left after scrubber and
     * header, e.g. 1080 wide with 1600 left; measureItems and onLayout read it to choose portrait
     * or landscape areas.
     */
    var subViewsPortrait: Boolean = false

    internal val margin: Int = resources.getDimensionPixelSize(R.dimen.container_margin)
    var videoPage: Boolean = false
    var audioPage: Boolean = false
    var sectionTilePage: Boolean = false
    var headerView: SectionHeaderView? = null
    internal var sectionFooter: SectionFooterView? = null
    /**
     * Gets the page's active flag from onStateChange; this page is passed in as its listener.
     */
    internal var pageManager = ViewTimer(this)
    var fullMargin: Boolean = false
    /**
     * Filled only when onStateChange makes the page current with gradient enabled; onTimeSpent
     * reads its size, so it relies on that having run first.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    internal var titleHidden: Boolean = false

    var topicCoverPage: Boolean = false
    var profileCoverPage: Boolean = false
    var imagePage: Boolean = false
    var coverPage: Boolean = false
    var fullBleed: Boolean = false
    var openedFromThirdParty: Boolean = false

    /**
     * Order matches template areas and items; removeItem and the unmute handler swap entries in
     * place so each slot keeps its index.
     */
    var itemViewHolders: MutableList<SectionItemView> = ArrayList()
    /**
     * Maps each hidden original holder to the FlaggedItemView shown in its slot, so an unmuted
     * source can bring the original back.
     */
    val hiddenViewHolders = HashMap<SectionItemView, FlaggedItemView>()

    var scrubber: SectionScrubber? = null

    var alwaysHideSeperator = false
    internal var darkBackground = false

    var useGradient = true
    var mastheadClickListener: View.OnClickListener? = null
    private var adSubscription: Subscription? = null
    /**
     * Counts ad events that match the first group item's ad since onStart; reset there and
     * reported in onTimeSpent.
     */
    private val viewCount = AtomicInteger(0)
    /**
     * Added to the section's observers on attach, then removed and cleared on detach.
     */
    internal var sectionListener: DataObservable<Section, Section.SectionMessageType, Any?>? = null

    /**
     * The header is inflated and added first, so it is an early child until addItemViewHolder
     * brings it to front; with hideHeader it stays null and measure and layout give it zero
     * height.
     */
    init {
        items = group.items
        setWillNotDraw(false)
        if (!group.hideHeader) {
            val header = View.inflate(context, R.layout.section_header, null) as SectionHeaderView
            headerView = header
            addView(header)
        }
    }

    /**
     * Marks the background dark and turns off the gradient whatever color is passed.
     */
    fun setHeaderBackground(color: Int) {
        darkBackground = true
        useGradient = false
        setBackgroundColor(color)
    }

    /**
     * Returns its argument so callers can use it inline.
     */
    fun setDarkBackground(dark: Boolean): Boolean {
        darkBackground = dark
        useGradient = false
        setBackgroundResource(if (dark) R.color.true_black else R.color.background_light)
        return dark
    }

    /**
     * Records titleHidden and sets alwaysHideSeperator even when there is no header to hide.
     */
    fun hideTitle() {
        titleHidden = true
        val headerView = headerView
        val titleView = headerView?.toolbar?.titleView
        titleView?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Holders beyond template.getNumberOfItems() are logged and dropped. When the count reaches
     * the limit, e.g. the third holder on a three-item template, a footer bound to the full holder
     * list is added unless this is a section tile page, then the header is brought to front so it
     * draws above items laid out beneath it.
     */
    fun addItemViewHolder(viewHolder: SectionItemView) {
        if (itemViewHolders.size < template.getNumberOfItems()) {
            itemViewHolders.add(viewHolder)
            addView(viewHolder.getView())
            if (itemViewHolders.size == template.getNumberOfItems()) {
                if (!sectionTilePage) {
                    val footer = SectionFooterView(context)
                    footer.bind(template, items, itemViewHolders, fullBleed)
                    sectionFooter = footer
                    addView(footer)
                }
                val header = headerView
                if (header != null) {
                    bringChildToFront(header)
                }
            }
        } else {
            Log2.Logger.warning("Too many items added to page, max allowed: %s", template.getNumberOfItems())
        }
    }

    /** Puts a view that fills the page's first slot (such as the no-content view) before the item holders. */
    fun addHeaderItem(viewHolder: SectionItemView) {
        // Not counted against the template limit, and it moves every existing holder one index
        // later relative to the template areas.
        itemViewHolders.add(0, viewHolder)
        addView(viewHolder.getView())
    }

    /**
     * Each holder whose item equals itemToHide is swapped, at the same index, for a
     * FlaggedItemView showing stringRes, and the original is kept in hiddenViewHolders. The loop
     * bound is the size read before the swaps, which leave the list length unchanged.
     */
    fun removeItem(itemToHide: FeedItem, stringRes: Int) {
        val viewHoldersSize = itemViewHolders.size

        // Look for the item
        for (i in 0 until viewHoldersSize) {
            val viewHolder = itemViewHolders[i]
            val viewHolderItem = viewHolder.getItem()
            if (viewHolderItem != null && viewHolderItem == itemToHide) {
                // Remove the item and replace it with a muting message
                itemViewHolders.remove(viewHolder)
                removeView(viewHolder.getView())
                val flaggedHolder = FlaggedItemView(context, this)
                (flaggedHolder.getView().findViewById<View>(R.id.removed_text) as FLTextView2).setText(resources.getString(stringRes))
                itemViewHolders.add(i, flaggedHolder)
                addView(flaggedHolder.getView())
                hiddenViewHolders.put(viewHolder, flaggedHolder)
            }
        }
    }


    /**
     * Returns null for an empty page or an unknown hint type. For item flips it returns the first
     * non-null action view at index 0 across holders; for the sections hint it prefers the header
     * drop arrow when visible, else the title view.
     */
    override fun findViewForHint(@HintType.Id hintType: String): View? {
        if (items.isNotEmpty()) {
            if (hintType == "hint_item_flips") {
                var views = ArrayList<View?>()
                for (view in itemViewHolders) {
                    views.add(view.getActionView(0))
                }
                views = views.filterNotNull() as ArrayList<View?>
                if (views.isNotEmpty()) {
                    return views[0]
                }
            } else if (hintType == "hint_nyt_sections") {
                val titleView = headerView?.toolbar?.titleView
                if (titleView != null) {
                    val dropArrow = titleView.findViewById<View>(R.id.header_drop_arrow)
                    if (dropArrow != null && dropArrow.visibility == View.VISIBLE) {
                        return dropArrow
                    }
                    return titleView
                }
            }
        }
        return null
    }

    /**
     * Sets holder padding from each template area. On phones only pages with several items change,
     * and only full-bleed, image or video items, which get item_space on sides that do not touch
     * the page edge. On larger screens most items get paddingLarge on edge sides and paddingSmall
     * elsewhere, while full-bleed images, section and audio items get zero.
     */
    private fun layoutItems(paddingSmall: Int, paddingLarge: Int) {
        // Uses the device configuration's orientation, not subViewsPortrait, which onMeasure
        // derives from the measured size.
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val viewHoldersSize = itemViewHolders.size
        val items = items
        if (AppInfo.instance.isPhone) {
            if (items.size > 1) { // Only for pages with more than 1 item
                val last = viewHoldersSize - 1
                if (last >= 0) {
                    for (i in 0..last) {
                        val item = items[i]
                        if (fullBleed || item.isImage || item.isVideo) {
                            val area = template.getAreas(isPortrait)[i]
                            val view = itemViewHolders[i].getView()
                            var pLeft = view.paddingLeft
                            val pTop = view.paddingTop
                            var pRight = view.paddingRight
                            val pBottom = view.paddingBottom
                            val pItemSpace = context.resources.getDimensionPixelSize(R.dimen.item_space)
                            // An area starting right of x 0 has a neighbour on its left, so its
                            // left padding becomes the item gap.
                            if (area.getX(isPortrait) > 0f) {
                                pLeft = pItemSpace
                            }
                            // The right side counts as the page edge once x plus width reaches
                            // 0.99, so an area at 0.5 with width 0.4999 keeps its right padding.
                            if (area.getX(isPortrait) + area.getWidth(isPortrait) < 0.99) {
                                pRight = pItemSpace
                            }
                            view.setPadding(pLeft, pTop, pRight, pBottom)
                        }
                        if (i == last) {
                            break
                        }
                    }
                }
            }
        } else {
            val last = viewHoldersSize - 1
            if (last >= 0) {
                for (i in 0..last) {
                    val view = itemViewHolders[i].getView()
                    val area = template.getAreas(isPortrait)[i]
                    val item = items[i]

                    // only adjust padding for the non-full bleeds
                    if (AppInfo.instance.isPhone && (item.type == null || item.isImage)) {
                        // Full-bleed images render edge to edge.
                        view.setPadding(0, 0, 0, 0)
                    } else if (area.getFullBleedLandscape() || area.getFullBleedPortrait()) {
                        // Non-image items in a full-bleed area keep whatever padding they already
                        // had.
                        if (item.type == null || item.isImage) {
                            // Full-bleed images render edge to edge.
                            view.setPadding(0, 0, 0, 0)
                        }
                    } else if (item.isVideo && AppInfo.instance.isPhone) {
                        // On phones, render videos edge to edge
                        view.setPadding(0, 0, 0, 0)
                    } else if (item.isSection || item.isAudio) {
                        view.setPadding(0, 0, 0, 0)
                    } else {
                        // Example: an area at x 0 with width 0.5 gets paddingLarge on the left and
                        // paddingSmall on the right; exact float equality decides both sides.
                        val left = if (area.getX(isPortrait) == 0f) paddingLarge else paddingSmall
                        val right = if (area.getX(isPortrait) + area.getWidth(isPortrait) == 1f) paddingLarge else paddingSmall
                        view.setPadding(left, paddingSmall, right, paddingSmall)
                    }
                    if (i == last) {
                        break
                    }
                }
            }
            // Runs after the loop, so it overrides the first holder's padding unless that item has
            // no type or is a post.
            if (fullBleed && items.isNotEmpty()) {
                if (items[0].type != null && !items[0].isPost) {
                    itemViewHolders[0].getView().setPadding(0, 0, 0, 0)
                }
            }
            // Keeps only the first holder's top padding and zeroes the other three sides.
            if (fullMargin) {
                val view = itemViewHolders[0].getView()
                view.setPadding(0, view.paddingTop, 0, 0)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        /** leave room for the scrubber  */
        var remainingHeight = height
        val scrubberLocal = scrubber
        if (scrubberLocal != null) {
            // The scrubber is measured only while it has no height yet; its measuredChildHeight is
            // what gets subtracted.
            if (scrubberLocal.measuredHeight == 0) {
                scrubberLocal.measure(widthMeasureSpec, heightMeasureSpec)
            }
            remainingHeight -= scrubberLocal.measuredChildHeight
        }

        /** calculate header's height  */
        val headerViewLocal = headerView
        var headerHeight = 0 // set to 0
        if (headerViewLocal != null && headerViewLocal.visibility != View.GONE) {
            // Exact width and unbounded height let the header take its natural height.
            headerViewLocal.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
            headerHeight = headerViewLocal.measuredHeight
        }
        remainingHeight -= headerHeight

        /** decide landscape or portrait view  */
        subViewsPortrait = width < remainingHeight
        // First pass measures every holder at its area size with no shared image width.
        measureItems(width, remainingHeight, itemViewHolders, 0)

        /** Measure items with normalize width if necessary */
        val viewHoldersSize = itemViewHolders.size
        // Sum and count of full-width image-right post views, read after the first pass has
        // measured them.
        var numberOfImages = 0
        var imageWidthSum = 0

        for (i in 0 until viewHoldersSize) {
            val view = itemViewHolders[i].getView()
            val area = template.getAreas(subViewsPortrait)[i]
            val item = items[i]

            if (isFullWidthImageItem(item, area, view)) {
                val postItemView = view as PostItemView
                imageWidthSum += postItemView.commonImageWidth
                numberOfImages++
            }
        }

        // With two or more such posts their image widths are averaged, e.g. 300 and 400 give 350,
        // and only those views are measured again so they share that width.
        if (numberOfImages > 1) {
            val normalizeImageWidth = imageWidthSum / numberOfImages
            measureItems(width, remainingHeight, itemViewHolders, normalizeImageWidth)
        }

        /** measure the footer  */
        if (sectionFooter != null) {
            sectionFooter!!.setSubViewsOrientation(subViewsPortrait)
            // The footer gets the full page size, not the space left after header and scrubber,
            // and onLayout places it at the top-left.
            sectionFooter!!.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }

        // The page always takes the full size from its specs, whatever their modes.
        setMeasuredDimension(width, height)
    }

    // Only consider for adjusting post item widths if full width image and not the only item on the page
    private fun isFullWidthImageItem(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean {
        // Also requires area width exactly 1, a section that is not numbered, and one of the two
        // image-right layouts.
        if (item != null && view is PostItemView && area.width == 1f) {
            if (items.size > 1 && !section.meta2.numbered) {
                val layout = view.layout
                if (layout != null) {
                    if (layout == PostItemView.ItemLayout.IMAGE_RIGHT_FULL_HEIGHT ||
                            layout == PostItemView.ItemLayout.IMAGE_RIGHT) {
                        return true
                    }
                }
            }
        }
        return false
    }


    private fun measureItems(width: Int, height: Int, list: List<SectionItemView>, commonImageWidth: Int) {
        // A nonzero commonImageWidth marks the second pass, which skips every view that is not a
        // full-width image item.
        val adjustWidth = commonImageWidth != 0
        val viewHoldersSize = list.size
        for (i in 0 until viewHoldersSize) {
            val view = list[i].getView()
            val area = template.getAreas(subViewsPortrait)[i]
            val item = items[i]

            if (adjustWidth) {
                if (!isFullWidthImageItem(item, area, view)) {
                    continue
                }
            }

            // Example: width 1080, height 1500 and an area at x 0.5, y 0 with width 0.5 and height
            // 0.6 give a 540 by 900 box at 540,0; the min calls clamp it to the space right of and
            // below its origin.
            val areaWidth = (area.getWidth(subViewsPortrait) * width).toInt()
            var areaHeight = (area.getHeight(subViewsPortrait) * height).toInt()
            var availableHeight = height

            // A full-bleed area in the top row is placed at y 0 under the header, so the header
            // height is added both to its height and to its clamp.
            if (fullBleed && area.getY(subViewsPortrait) == 0f) {
                val headerLocal = headerView
                if (headerLocal != null && headerLocal.visibility != View.GONE) {
                    areaHeight += headerLocal.measuredHeight // Item layout height ignores the header, so lets add it in here.
                    availableHeight += headerLocal.measuredHeight
                }
            }

            val areaX = (area.getX(subViewsPortrait) * width).toInt()
            val areaY = (area.getY(subViewsPortrait) * height).toInt()
            val layoutWidth = Math.min(width - areaX, areaWidth)
            val layoutHeight = Math.min(availableHeight - areaY, areaHeight)

            if (adjustWidth) {
                (view as PostItemView).commonImageWidth = commonImageWidth
            }

            view.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Repeats onMeasure's height arithmetic so area fractions map to the same pixels. Each holder
     * keeps its measured size and is placed at its area origin shifted below the header, except
     * full-bleed top-row areas, which start at y 0.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var height = bottom - top

        if (scrubber != null) {
            // Subtracts the same measuredChildHeight that onMeasure used.
            height -= scrubber!!.measuredChildHeight
        }

        var headerHeight = 0 // set to 0
        val headerViewLocal = headerView
        if (headerViewLocal != null && headerViewLocal.visibility != View.GONE) {
            headerHeight = headerViewLocal.measuredHeight
        }

        height -= headerHeight

        val viewHoldersSize = itemViewHolders.size
        for (i in 0 until viewHoldersSize) {
            val view = itemViewHolders[i].getView()
            val area = template.getAreas(subViewsPortrait)[i]

            val x = (area.getX(subViewsPortrait) * width).toInt()

            var y: Int
            if (fullBleed && area.getY(subViewsPortrait) == 0f) {
                y = 0
            } else {
                y = (area.getY(subViewsPortrait) * height).toInt() + headerHeight
            }
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

        // The header is laid out across the top after the items; when it has been brought to front
        // it draws over full-bleed items beneath it.
        if (headerView != null && headerView!!.visibility != View.GONE) {
            headerView!!.layout(0, 0, width, headerView!!.measuredHeight)
        }

        if (sectionFooter != null) {
            // The footer is placed at the top-left at its measured size, which onMeasure set to
            // the full page.
            sectionFooter!!.layout(0, 0, sectionFooter!!.measuredWidth, sectionFooter!!.measuredHeight)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    /**
     * The page reports no inner pages; setCurrentPage and setNextViewIndex do nothing.
     */
    override fun getPageCount(): Int {
        return 0
    }

    override fun getCurrentPage(): Int {
        return 0
    }

    override fun setCurrentPage(page: Int) {

    }

    override fun setNextViewIndex(index: Int) {

    }

    fun setIsOpenedFromThirdParty(isIt: Boolean) {
        openedFromThirdParty = isIt
    }

    /**
     * Binds items[i] to holder i and gives pagebox holders the group's pagebox. An item with no
     * holder at its index is saved as an exception report carrying the items JSON and both counts
     * instead of being thrown. It then pushes the current audio state to audio views and reapplies
     * padding, using one margin for image, video or audio pages and between/outside spacing
     * otherwise.
     */
    fun refreshItems() {
        val itemCount = items.size
        val viewHoldersSize = itemViewHolders.size
        val last = itemCount - 1
        if (last >= 0) {
            (0..last).forEach { i ->

                val item = items[i]
                if (i < viewHoldersSize) {
                    val view = itemViewHolders[i]
                    view.bind(section, item)
                    if (view is PageboxItem) {
                        view.setPagebox(group.pagebox)
                    }
                } else {
                    // Each surplus item saves its own report, e.g. four items and three holders
                    // give one report, for index 3.
                    ExceptionHandler.saveException(
                            java.lang.IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                            Thread.currentThread(),
                            object: HockeyCrashListener() {
                                override fun getDescription(): String {
                                    return JsonParser.toJson(items) + "\n\nnumber of items = $itemCount\nnumber of itemViewHolders = $viewHoldersSize"
                                }
                            })
                }
            }
        }

        val audioPlayer = AudioPlayer.instance
        // Only a playing or buffering player is forwarded; otherwise audio views keep the state
        // they were bound with.
        if (audioPlayer != null && (audioPlayer.isPlaying() || audioPlayer.isBuffering())) {
            setAudioState(if (audioPlayer.isPlaying()) AudioPlayer.StateType.PLAYING else AudioPlayer.StateType.BUFFERING, audioPlayer.getCurrentItem())
        }

        if (imagePage || videoPage || audioPage) {
            val margin = resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin)
            layoutItems(margin, margin)
        } else {
            val pSmall = resources.getDimensionPixelSize(R.dimen.section_item_between)
            val pLarge = resources.getDimensionPixelSize(R.dimen.section_item_outside)
            layoutItems(pSmall, pLarge)
        }
    }

    private fun setAudioState(stateType: AudioPlayer.StateType, feedItem: FeedItem?) {
        // Holders whose views are not AudioView are skipped.
        val audioViews = itemViewHolders.map { it.getView() }.filterIsInstance<AudioView>()
        for (view in audioViews) {
            view.updateAudioState(stateType, feedItem)
        }
    }

    /**
     * Draws the page itself, then the scrubber at the parent's position; the parent must be a
     * FlippingContainer or the cast throws.
     */
    override fun drawPage(canvas: Canvas, page: Int) {
        this.draw(canvas)

        val flippingContainer = getParent() as FlippingContainer
        if (scrubber != null) {
            scrubber!!.drawOnCanvas(canvas, flippingContainer.position)
        }
    }

    /**
     * Subclasses may return false to skip the item, load-time and ad impression work that
     * onStateChange does when the page becomes current.
     */
    open fun isGradientEnabled(): Boolean = true

    override fun getView(): SectionPage {
        return this
    }

    /**
     * Forwards the active flag to the timer and returns it. When the page becomes current with
     * gradient enabled, list items are flattened into their referred-by items, shown items and
     * load timing are logged once per group, and ad display impressions are tracked on every
     * activation. Pagebox display is logged whenever the page becomes current.
     */
    override fun onStateChange(current: Boolean): Boolean {
        pageManager.setActive(current)
        if (current && isGradientEnabled()) {
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    val referredByItems = item.referredByItems
                    if (referredByItems != null) {
                        itemsOnPage.addAll(referredByItems)
                    }
                } else {
                    itemsOnPage.add(item)
                }
            }

            if (!group.openedFromThirdParty) {
                // getAndSet clears the loading flag, so load time, measured from
                // section.lastFetchTime, is logged only for the first page shown after a fetch.
                if (section.loading.getAndSet(false)) {
                    val loadTime = SystemClock.elapsedRealtime() - section.lastFetchTime
                    FlipboardUsageManager.logPerformance(UsageEvent.EventAction.timing, "cover_stories_load_time_to_content", section.tocSection.getRemoteid(), section.meta2.partnerId, null, null, loadTime)

                    //log the application_create ping if it was the first section the user loaded this session
                    if (AppInfo.instance.getSessionStartTime() > 0) {
                        // A positive session start time is logged as is, then reset so later
                        // sections skip this ping.
                        FlipboardUsageManager.logPerformance(UsageEvent.EventAction.timing, "application_create", section.tocSection.getRemoteid(), section.meta2.partnerId, null, null, AppInfo.instance.getSessionStartTime())
                        AppInfo.instance.resetSessionStartTime()
                    }
                }
                // For each shown item the nav listener is told, and each rate-me item reads,
                // increments and saves the stored count, e.g. 2 becomes 3, before logging it.
                ObservableUtil.prepare(Observable.just(itemsOnPage)).subscribe { itemsOnPage ->
                    for (item in itemsOnPage) {
                        if (navListener != null) {
                            navListener.onItemShown(this@SectionPage.section, item)
                        }

                        if (item.isRateMe()) {
                            var rateMeShownCount = FlipboardManager.instance.preferences.getInt("rate_me_shown_count", 0)
                            rateMeShownCount++
                            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                                    .set(UsageEvent.CommonEventData.type, "rate_app")
                                    .set(UsageEvent.CommonEventData.number_items, rateMeShownCount)
                                    .submit()
                            FlipboardManager.instance.preferences.edit().putInt("rate_me_shown_count", rateMeShownCount).apply()
                        }
                    }
                }

                // Setting this keeps the block above from running again for the same group.
                group.openedFromThirdParty = true
            }

            // Unlike the block above, this runs on every activation, once for each on-page item
            // that has a display URL.
            val itemsOnPageUrls = ArrayList<String>()
            for (itemOnPage in itemsOnPage) {
                val displayUrl = itemOnPage.adMetricValues?.display
                if (displayUrl != null) {
                    itemsOnPageUrls.add(displayUrl)
                }
            }

            for (impressionUrl in itemsOnPageUrls) {
                AdMetrics.trackImpression(impressionUrl, null, false)
            }
        }

        // Only a pagebox with hints logs an event; number_items counts the pagebox items left
        // after hidden ones are removed.
        if (current && group.pagebox != null) {
            val pagebox = group.pagebox
            if (pagebox != null) {
                val pageboxHints = pagebox.pageboxHints
                if (pageboxHints != null) {
                    val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                            .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                            .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                            .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                            .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                    if (pagebox.items != null) {
                        val sequence = FlipboardUtils.removeHiddenItems(pagebox.items)
                        event.set(UsageEvent.CommonEventData.number_items, Integer.valueOf(sequence.size))
                    }
                    event.submit()
                }
            }
        }
        return current
    }

    override fun onStart() {
        // Resets the count and listens for ad events, counting each event whose ad is the same
        // object as the first group item's flintAd.
        viewCount.set(0)
        adSubscription = AdMetrics.adEvents.observe().doOnNext { ad ->
            val ad1 = group.items.firstOrNull()
            if (ad === ad1?.flintAd) viewCount.incrementAndGet()
        }.subscribe()
    }

    override fun onTimeSpent(adDurationMs: Long) {
        // Reports viewing time for the group's franchise ad, except on ad pages, with the on-page
        // item count and the ad event count, then ends the subscription made in onStart.
        if (group.pageType != SectionGroup.PageType.AD) {
            val adMetricValues = group.franchise?.item?.flintAd?.metricValues
            if (adMetricValues != null && adMetricValues.viewed != null) {
                AdMetrics.trackViewed(adMetricValues.viewed, adDurationMs, itemsOnPage.size, viewCount.get())
            }
        }
        adSubscription?.unsubscribe()
        adSubscription = null
    }

    /**
     * The subscriptions below are tied to this view through FlipboardUtils.bindToView;
     * sectionListener is the only observer removed by hand in onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (sectionListener != null) {
            section.addObserver(sectionListener!!)
        }

        val user = FlipboardManager.instance.user
        FlipboardUtils.bindToView(user.hiddenItemEvents.events(), this).subscribe { message ->
            if (message is User.HideItemMessage) {
                removeItem(message.item, message.stringRes)
            } else if (message is User.HideMatchingMessage) {
                // Every group item the user's rules now hide is replaced through removeItem, each
                // with the message's string.
                val list = group.items.filter { user.shouldHide(it) }
                for (item in list) {
                    removeItem(item, message.stringRes)
                }
            }
        }

        // A page's audio views show the player's state as it changes.
        FlipboardUtils.bindToView(AudioPlayer.stateChanges.events(), this).subscribe { _ ->
            if (itemViewHolders.any { it.getView() is AudioView }) refreshItems()
        }

        // On unmute, each hidden holder from that source domain goes back to its placeholder's
        // index and the placeholder is dropped. The restored view is added as the last child, so
        // child order can differ from holder order, while layout follows holder order.
        FlipboardUtils.bindToView(user.sourceEvents.events(), this).subscribe { message ->
            if (message.type == User.SourceChangeType.UNMUTED_SOURCE) {
                val source: String? = message.item.sourceDomain
                if (source != null) {
                    val toUnmute = hiddenViewHolders.keys.filter {
                        it.item.sourceDomain == source
                    }

                    for (viewHolder in toUnmute) {
                        val flaggedHolder = hiddenViewHolders.remove(viewHolder)
                        if (flaggedHolder != null) {
                            val index = itemViewHolders.indexOf(flaggedHolder)
                            // Inserting before removing keeps the index valid: the original lands
                            // at index and the placeholder shifts to index plus one before it is
                            // removed.
                            itemViewHolders.add(index, viewHolder)
                            itemViewHolders.remove(flaggedHolder)
                            removeView(flaggedHolder.getView())
                            addView(viewHolder.getView())
                        }
                    }
                }
            }
        }
    }

    /**
     * sectionListener is cleared after removal, so a later attach adds no observer unless it is
     * set again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (sectionListener != null) {
            section.removeObserver(sectionListener!!)
        }
        sectionListener = null
    }
}
