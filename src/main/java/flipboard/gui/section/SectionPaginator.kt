/*
 * Turns a section's feed into a list of pages (SectionGroup) and keeps that list up to date as
 * items, ads and size changes arrive. Section load events from restoreState go through
 * subscribeToSectionEvents into a queue of items not yet on a page, and fillItems moves items from
 * that queue into pages through SectionPageGrouper. Every change to the page list is reported
 * through notifyChanged on the main thread. Native ads wait in pendingAd until enough items lie
 * ahead of the current page, and full-page ads are put in as pages of their own. The methods that
 * change shared state lock the paginator instance, and nothing is grouped until width and height
 * are both above zero.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import android.support.v4.util.ArrayMap

import com.google.firebase.crash.FirebaseCrash

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.experiments.Features
import flipboard.json.JsonParser
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.AdMetrics
import flipboard.service.FlipboardManager
import flipboard.service.ItemResolver
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.DataObservable
import flipboard.toolbox.ViewUtil
import flipboard.toolbox.rx.FlattenIterable
import flipboard.util.FlipboardUtils
import flipboard.util.bindToActivity
import flipboard.util.logThrowable

import rx.Observable
import rx.Subscription

import kotlin.reflect.KProperty

/**
 * This class determines which items are displayed on the current page for a section. It is
 * updated predicatively according to user interaction and the response from the server.
 */
internal class SectionPaginator(
        val section: Section,
        val notifyChanged: (groups: List<SectionGroup>) -> Unit,
        val showSectionCover: Boolean,
        val getActivity: () -> FlipboardActivity?) {

    /**
     * Index of the page on screen, set from outside; fillItems, fetchMoreIfNeeded and the ad
     * placement all measure their distances from it.
     */
    var pageIndex = 0

    /**
     * Items that have yet to be grouped into a page.
     */
    var ungroupedItems: List<FeedItem> = listOf()
        /**
         * The queue is never stored as given: duplicates by equality are dropped, and so is any
         * non-ad item already on a page. For example, [a, b, a, c] with b already grouped logs one
         * duplicate, drops b and stores [a, c].
         */
        @Synchronized set(value) {
            val builtUnique: List<FeedItem> = value.distinct()
            val dups = value.size - builtUnique.size

            if (dups > 0) {
                // The exception is only logged as a warning, never thrown, so the setter always
                // completes.
                IllegalStateException("Duplicate ungrouped items in paginator")
                        .logThrowable(FlipboardUtils.Severity.WARNING, "There were $dups duplicate items. Section is ${section.remoteId}")
            }

            // The key is true only for non-ad items already on a page; ad items always go to the
            // false list, so a repeated ad can be queued again.
            val byAlreadyGrouped = builtUnique.groupByTo(ArrayMap()) { it.flintAd == null && it in groupedItems }
            val ungrouped = byAlreadyGrouped[false] ?: emptyList()
            val alreadyGrouped = byAlreadyGrouped[true] ?: emptyList()

            if (alreadyGrouped.isNotEmpty()) {
                alreadyGrouped.forEach {
                    // Each repeated item is written to the crash log in full, with its ad when it
                    // has one, before the single warning below.
                    FirebaseCrash.log("Duplicate item: ${JsonParser.toJson(it)}")
                    val flintAd = it.flintAd
                    if (flintAd != null) {
                        FirebaseCrash.log("Ad for dupe: $flintAd")
                    }
                }
                IllegalStateException("Ungrouped items in paginator that were already grouped").logThrowable(FlipboardUtils.Severity.WARNING, "There were ${alreadyGrouped.size} duplicate items. Section is ${section.remoteId}")
            }
            // groupBy keeps each list in input order, so the queue keeps its feed order.
            field = ungrouped
        }

    /**
     * Any items that have already been grouped into pages.
     */
    var items: List<SectionGroup> = emptyList()
        /**
         * groupedItems is rebuilt before the field is stored, so a later assignment to
         * ungroupedItems is checked against the current pages.
         */
        @Synchronized set(value) {
            groupedItems = value.flatMap { it.items }.toSet()
            field = value

            // The block reads the backing field when it runs, so the listener gets the page list
            // as it stands at that moment.
            FlipboardManager.instance.runOnMainThread {
                notifyChanged(field)
            }
        }

    /**
     * Flat set of every item on any page, written only by the items setter; the ungroupedItems
     * setter uses it to drop repeats.
     */
    private var groupedItems: Set<FeedItem> = setOf()

    var adManager: AdMetrics
    /**
     * Goes first whenever the page list is rebuilt from scratch; listOfNotNull leaves it out when
     * it is null.
     */
    var pinnedItem: SectionGroup? = null
    /**
     * One shared marker page; adding it and removing it with + and - keeps at most one copy in the
     * list.
     */
    private val loadingItem: SectionGroup = SectionPageGrouper.newLoadingGroup()
    /**
     * Moved to the end of the list by fillItems when a finished section has nothing but section
     * covers.
     */
    private val emptyItem: SectionGroup = SectionPageGrouper.newNoContentGroup()
    /**
     * Holds only one native ad; a second ad that arrives before the first is placed replaces it,
     * after a warning is logged.
     */
    private var pendingAd: Ad? = null
    /**
     * Set on the first attempt at the follow page, even when no page gets added, so later calls to
     * placeFollowPage do nothing.
     */
    private var followPageAdded = false

    /**
     * Setting this or entered to true runs initAdsIfNeeded, so the first ad request goes out as
     * soon as both are true, whichever is set last.
     */
    private var adsNeedInit: Boolean by BooleanProperty(true)
    var entered: Boolean by BooleanProperty(false)
    /**
     * Read by the ad manager through the size provider and by fillItems; while either is zero no
     * items are grouped.
     */
    var width: Int = 0
    var height: Int = 0
    /**
     * Unsubscribing it also removes the observer that restoreState adds to the section.
     */
    var loadSubscription: Subscription? = null

    init {
        // The provider reads width and height on each call, so the ad manager always sees the
        // current page size.
        val provider = object : AdMetrics.ScreenSizeProvider {
            override fun getSize(): Point = Point(width, height)
        }
        adManager = AdMetrics.createForSection(section.remoteId, provider, { ad -> onAdReceived(ad) })
    }


    /**
     * Without an activity nothing is restored or subscribed. Pages come back from a saved Bundle
     * when it holds any; otherwise the list starts as the pinned page and the loading page.
     */
    fun restoreState(savedInstanceState: Bundle?) {

        val activity = getActivity() ?: return

        var groups: ArrayList<SectionGroup>? = null

        if (savedInstanceState != null) {
            section.ensureItems()
            groups = savedInstanceState.getParcelableArrayList<SectionGroup>(GROUP_ITEMS_KEY)
        }

        if (groups != null) {
            // Pages are set before the queue so that restored ids already on a page are dropped by
            // the ungroupedItems setter; ids the section can no longer find are dropped by
            // mapNotNull.
            items = listOfNotNull(pinnedItem) + groups
            savedInstanceState?.getStringArrayList(UNGROUPED_ITEM_IDS_KEY)?.let {
                ungroupedItems = it.mapNotNull { section.findItemById(it) }
            }
        } else {
            items = listOfNotNull(pinnedItem, loadingItem)
        }

        // Goes through the delegate, so if the paginator is already entered the first ad request
        // is made at once.
        adsNeedInit = true
        var sectionEvents: Observable<Section.LoadState> = section.updates.events()
        // Cached items are replayed only on a fresh start with no update under way; the replay
        // sends LoadStarted(false), one LoadItem per cached item and then LoadCompleted(false),
        // through the same handler as live events.
        if (savedInstanceState != null || section.updating.get()) {
            if (AppInfo.watchObject.isLoggable) {
                AppInfo.watchObject.log("Not using cached items")
            }
        } else {
            if (AppInfo.watchObject.isLoggable) {
                AppInfo.watchObject.log("Trying to use cached items")
            }
            // The leading LoadStarted(false) clears the queue and the pages and turns on inFetch,
            // so each replayed LoadItem is added.
            val loadSectionData = Observable.just<Section.LoadState>(Section.LoadState.LoadStarted(false))
                    .concatWith(section.itemsObservable()
                            .doOnNext { prefetchSectionItems(it) }
                            .flatMap(FlattenIterable())
                            .map { Section.LoadState.LoadItem(false, it) }
                    )
                    .concatWith(Observable.just(Section.LoadState.LoadCompleted(false)))
            // Live section events only start once the cached items have been handled
            sectionEvents = sectionEvents
                    .delaySubscription(subscribeToSectionEvents(loadSectionData)
                            .ignoreElements())
        }

        // The ask for more made on a load's completion comes while the updater still counts the
        // section as updating, and is refused, so it is made again once the update has ended.
        val updateEnded = object : DataObservable<Section, Section.SectionMessageType, Any?> {
            // Only IN_PROGRESS with data equal to false acts; fetchMoreIfNeeded is measured from
            // the pageIndex of that moment.
            override fun onChanged(source: Section, message: Section.SectionMessageType, data: Any?) {
                if (message == Section.SectionMessageType.IN_PROGRESS && data == false) {
                    fetchMoreIfNeeded(pageIndex)
                }
            }
        }
        // The observer is added before the subscription starts and removed when it ends, so it
        // lives as long as loadSubscription.
        section.addObserver(updateEnded)
        loadSubscription = subscribeToSectionEvents(sectionEvents)
                .bindToActivity(activity)
                .doOnUnsubscribe { section.removeObserver(updateEnded) }
                .subscribe()
    }


    /**
     * Returns the stream with the handling attached as a side effect, and nothing happens until it
     * is subscribed. inFetch is local to each call, so the replay and the live stream each keep
     * their own flag.
     */
    private fun subscribeToSectionEvents(loadSectionData: Observable<Section.LoadState>): Observable<Section.LoadState> {
        var inFetch = false

        return loadSectionData.doOnNext { loadState ->
            if (AppInfo.watchObject.isLoggable) {
                AppInfo.watchObject.log("Got event of type ${loadState.javaClass} for ${section.remoteId}")
            }
            when (loadState) {
                is Section.LoadState.LoadItem -> {
                    // Items that arrive before any LoadStarted are ignored; LoadCompleted then
                    // catches up by taking the whole of section.items.
                    if (inFetch) {
                        if (!FlipboardManager.instance.user.isItemHidden(loadState.item)) {
                            addItemIfValid(loadState.item)
                        }
                    }
                }

                is Section.LoadState.LoadMore -> {
                    if (AppInfo.watchObject.isLoggable) {
                        AppInfo.watchObject.log("Got fetch triggered")
                    }
                    ensureEndMarker()
                }

                is Section.LoadState.LoadStarted -> {
                    if (AppInfo.watchObject.isLoggable) {
                        AppInfo.watchObject.log("Seen a fetch started")
                    }
                    // inFetch is never set back to false. A full load clears the queue and resets
                    // the pages, while a load of more only makes sure the loading page is at the
                    // end.
                    inFetch = true
                    if (!loadState.more) {
                        ungroupedItems = emptyList()
                        items = listOfNotNull(pinnedItem, loadingItem)
                        adsNeedInit = true
                    } else {
                        ensureEndMarker()
                    }
                }

                is Section.LoadState.LoadFailed -> {}
                is Section.LoadState.LoadCompleted -> {
                    // If LoadStarted was missed, the queue is rebuilt from section.items. With
                    // more set, the pages stay and the setter drops what they hold: pages holding
                    // a and b with feed a, b, c, d leave c and d queued.
                    prefetchSectionItems(section.items)
                    if (!inFetch) {
                        if (!loadState.more) {
                            items = listOfNotNull(pinnedItem, loadingItem)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        if (AppInfo.watchObject.isLoggable) {
                            AppInfo.watchObject.log("Paginating at the end, because we missed the fetch_started")
                        }
                        paginate()
                    }

                    // A finished feed groups whatever is left, even a single item, and drops the
                    // loading page; otherwise more items may be requested.
                    if (section.endOfList) {
                        fillItems(1)

                        if (loadingItem in items) {
                            items = items - loadingItem
                        }
                    } else {
                        fetchMoreIfNeeded(pageIndex)
                    }

                    val activity = getActivity()
                    val lastItem = section.items.lastOrNull()
                    // A preselected last item is opened straight away; when it is the only item in
                    // a finished feed, the activity is also closed, through a post to the main
                    // thread.
                    if (activity != null && lastItem != null && lastItem.preselected) {
                        SectionItemOpener.openItem(lastItem, section, items, adManager.metrics, activity, true, null)
                        if (section.items.size == 1 && section.endOfList) {
                            FlipboardManager.instance.postToMainThread(Runnable { activity.finish() })
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps run in this order: the item is queued, a waiting native ad gets a chance to join the
     * longer queue, pages are built, and a full-page ad is placed once those pages exist.
     */
    @Synchronized
    private fun addItemIfValid(item: FeedItem) {
        // Skip items the resolver rejects.
        if (ItemResolver.resolve(item) == null) {
            return
        }

        // When showSectionCover is set, section cover items never enter the queue.
        if (showSectionCover && item.isSectionCover) {
            return
        }

        ungroupedItems = ungroupedItems + item
        insertPendingAd()
        paginate()
        placeFullPageAd()
    }

    /**
     * Whether there are non-meta items in this paginator.
     */
    fun hasRegularItems(): Boolean = items.any { it.pageType == SectionGroup.PageType.REGULAR }

    /**
     * The number passed on is the fewest queued items worth grouping once a regular page exists: 5
     * on tablets and 3 elsewhere.
     */
    private fun paginate() {
        // A finished section groups its last items too, however few (no more will come to fill a page).
        fillItems(if (section.endOfList) 1 else if (flipboard.app.AppInfo.isTablet) 5 else 3)
    }

    @Synchronized
    private fun fillItems(amountToAdd: Int) {
        // Stop once we're out of items, waiting for more, or far enough ahead of the current page.
        fun hasEnoughItems(): Boolean {
            // Until a regular page exists, even one queued item is grouped. After that grouping
            // stops when fewer than amountToAdd items wait or the paginator isn't entered, and it
            // always stops with more than three pages past the current one: pageIndex 2 with 6
            // pages gives 6 - 2 = 4, which stops it.
            return ungroupedItems.isEmpty() || hasRegularItems() && (ungroupedItems.size < amountToAdd || !entered) ||
                    items.size - pageIndex > 3
        }

        while (!hasEnoughItems() && width > 0 && height > 0) {
            // The first queued item decides the next page. Its ad's last companion entry, when
            // shown outside the carousel, becomes its own page either before this item's page or
            // after it.
            val item = ungroupedItems.first()
            val flintAd = item.flintAd
            var companionGroup: SectionGroup? = null
            if (flintAd != null) {
                val companionAds = flintAd.companion_ads?.lastOrNull()
                if (companionAds != null && companionAds.companion_ad != null && companionAds.isOutsideCarousel) {
                    companionGroup = SectionPageGrouper.newAdGroup(section,
                            AdMetrics.AdAsset(companionAds.companion_ad, flintAd.getBestAssetToDisplay(width, height, false)))
                    if (companionAds.index == CompanionAds.INDEX_BEFORE_PROMOTED_ITEM) {
                        items = items + companionGroup
                        companionGroup = null
                    }
                }
            }

            // A group item becomes one or more pages by itself and leaves the queue whole; a
            // storyboard becomes a single page with the default template.
            if (item.isGroup) {
                if (item.isStoryBoard) {
                    val storyboardGroup = SectionGroup(section, SectionPageGrouper.defaultTemplate, item, SectionGroup.PageType.REGULAR)
                    // Subtracting loadingItem drops the marker once a real page arrives;
                    // ensureEndMarker puts it back later.
                    items = items + storyboardGroup - loadingItem
                } else {
                    items = items + SectionPageGrouper.buildGroups(section, item, items, width, height) - loadingItem
                }
                ungroupedItems = ungroupedItems.drop(1)
            } else {
                // Only the loading and empty pages are left out here, so a pinned page makes this
                // count as not the first page.
                val isFirstPage = items.filterNot { it == loadingItem || it == emptyItem }.isEmpty()
                val showsProfileHeader = section.hasProfileHeader() && isFirstPage
                val showsTopicHeader = section.hasTopicHeader() && isFirstPage
                // The first page leaves room for the section header.
                val availableHeight = if (showsProfileHeader) {
                    // The estimated header height is taken from the page height: 1920 with a
                    // 400-pixel estimate leaves 1520 for items.
                    height - flipboard.app.AppInfo.resources.getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                } else if (showsTopicHeader) {
                    height - flipboard.app.AppInfo.resources.getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                } else {
                    height
                }
                // layoutItems fills as many queued items as fit into one page and reports which
                // ones it used.
                val (nextGroup, usedItems) = SectionPageGrouper.layoutItems(section, ungroupedItems, items, ArrayList(), width, availableHeight, false)
                if (nextGroup != null) {
                    items = items + nextGroup - loadingItem
                }
                // List minus a list removes every occurrence of each used item from the queue.
                ungroupedItems = ungroupedItems - usedItems
            }

            if (companionGroup != null) {
                items = items + companionGroup
            }
        }

        if (section.endOfList) {
            // A finished section without any real items ends on the empty page.
            if (section.items.filter { !it.isSectionCover }.isEmpty() && items.last() != emptyItem) {
                // Removing first and then adding again leaves one empty page, at the end of the
                // list.
                items = items - emptyItem + emptyItem
            }
        }
    }

    /** After a flip: the pages ahead are grouped and a full-page ad that is due is placed. */
    fun onPageChanged() {
        paginate()
        // Runs after paginate so the pages just built count toward the ad's page position.
        placeFullPageAd()
    }

    /** Prefetches the items of the pages next to index. */
    fun preloadAround(index: Int) = prefetchSectionItems(items.filterIndexed { i, _ -> i in index - 1..index + 1 }.flatMap { it.items })

    /** Asks the server for more items when few are left past the current page. */
    fun loadMore() = fetchMoreIfNeeded(pageIndex)

    /**
     * Counts every kind of page, including the loading, ad and follow pages.
     */
    fun hasNextPage(): Boolean = pageIndex + 1 < items.size

    /** Groups every page again for a new page size. */
    class RelayoutAction(private val paginator: SectionPaginator) : rx.functions.Action0 {
        override fun call() = synchronized(paginator) {
            // A page holds its items in area order; they are regrouped in feed order.
            val grouped = paginator.items.filter { it.pageType == SectionGroup.PageType.REGULAR }.flatMap { it.items.sortedBy { paginator.section.items.indexOf(it) } }
            // Pages are reset before the queue is set, which empties groupedItems; otherwise the
            // setter would drop every regrouped item as already grouped. Ad, follow and empty
            // pages are not kept.
            paginator.items = listOfNotNull(paginator.pinnedItem, paginator.loadingItem)
            // Regrouped items go ahead of the items that were still waiting, and pageIndex is left
            // as it was.
            paginator.ungroupedItems = grouped + paginator.ungroupedItems
            paginator.paginate()
            // A section whose feed has ended keeps no loading page, as when its load completed.
            if (paginator.section.endOfList) {
                paginator.items = paginator.items - paginator.loadingItem
            }
        }
    }

    /**
     * Returns true only when it added the loading page, which is then always last in the list.
     */
    @Synchronized
    fun ensureEndMarker(): Boolean {
        // A section whose feed has ended gets no loading page: no more items will come.
        if (!items.contains(loadingItem) && !section.endOfList) {
            items = items + loadingItem
            return true
        }
        return false
    }

    private fun fetchMoreIfNeeded(idx: Int) {
        // Asks only for topic sections whose feed hasn't ended, with fewer than 10 queued items
        // and fewer than 5 pages from idx onward: 7 pages with idx 3 leaves 4, so it asks.
        if ((ungroupedItems.size < 10) && (items.size - idx < 5) && section.isTopic && !section.endOfList) {
            if (AppInfo.watchObject.isLoggable) {
                AppInfo.watchObject.log("Fetching more")
            }
            SectionUpdater.loadMore(section)
            // The loading page is added only when the request has put the section into its
            // updating state.
            if (section.updating.get()) {
                ensureEndMarker()
            }
        }
    }

    @Synchronized
    fun onAdReceived(ad: Ad) {
        if (AppInfo.watchObject.isLoggable) {
            AppInfo.watchObject.log("Got ad: $ad")
        }

        // The work is moved to the main thread and locks the paginator again there, because the
        // outer lock doesn't cover a block that runs later.
        FlipboardManager.instance.runOnMainThread {
            synchronized(this) {
                if (!ad.isNative) {
                    if (AppInfo.watchObject.isLoggable) {
                        AppInfo.watchObject.log("It's full page!")
                    }
                    AdMetrics.log.info("full page ad received with offset %s", ad.min_pages_before_shown)
                    placeFullPageAd()
                } else {
                    if (AppInfo.watchObject.isLoggable) {
                        AppInfo.watchObject.log("It's native!")
                    }
                    // Native ads for hidden items are dropped; the others are queued through
                    // pendingAd.
                    if (!FlipboardManager.instance.user.isItemHidden(ad.item)) {
                        if (pendingAd != null) {
                            IllegalStateException("Trying to place a new ad when we still had an ad to place")
                                    .logThrowable(FlipboardUtils.Severity.WARNING,
                                            "Existing ad is:\n ${JsonParser.toJson(pendingAd)}\n\nNew ad is:\n${JsonParser.toJson(ad)}\n\nSame: ${pendingAd === ad}")
                        }
                        pendingAd = ad
                        insertPendingAd()
                    }
                }
            }
        }
    }

    @Synchronized
    private fun insertPendingAd() {
        val ad = pendingAd ?: return
        // Starting one page past the current one, the item counts of the pages ahead are added to
        // the count since the last ad until the ad's minimum is reached or the pages run out.
        var nextPage = pageIndex + 1
        var itemsSinceLastAd = adManager.itemsSinceLastAd()
        while (itemsSinceLastAd < ad.min_items_before_shown && nextPage < items.size) {
            itemsSinceLastAd += items[nextPage].items.size
            nextPage++
        }
        if (AppInfo.watchObject.isLoggable) {
            AppInfo.watchObject.log(" it wants to go ${ad.min_items_before_shown} items away from the last ad. We're on page $pageIndex, and we've paginated $itemsSinceLastAd items since last ad")
        }

        // Placement needs the pages ahead plus the queue to reach the minimum, which also keeps
        // insertIndex within the queue. With a minimum of 8, 2 items since the last ad, no pages
        // ahead and 7 queued items, 2 + 7 = 9 passes and the ad goes in at index 6.
        if (itemsSinceLastAd + ungroupedItems.size >= ad.min_items_before_shown) {
            // Only the item's content is added to the section: a native ad's target, a group's
            // children or the item itself. The ad item is what gets queued.
            val adItems = if (ad.item.isNativeAd) {
                listOfNotNull(ad.item.refersTo)
            } else if (ad.item.isGroup) {
                ad.item.items ?: emptyList()
            } else {
                listOf(ad.item)
            }
            section.addItems(adItems)
            pendingAd = null
            // When the pages ahead already pass the minimum, the difference is negative and the ad
            // goes to the front of the queue.
            val insertIndex = (ad.min_items_before_shown - itemsSinceLastAd).coerceAtLeast(0)
            if (AppInfo.watchObject.isLoggable) {
                AppInfo.watchObject.log("Inserting ${ad.item.title} (${ad.item.id}) into ungrouped items at $insertIndex.")
            }
            val newUngroupedItems = ungroupedItems.toMutableList()
            newUngroupedItems.add(insertIndex, ad.item)
            ungroupedItems = newUngroupedItems
        } else if (AppInfo.watchObject.isLoggable) {
            AppInfo.watchObject.log("Couldn't insert because there weren't enough non-ads yet :(")
        }
    }


    @Synchronized
    private fun placeFullPageAd() {
        // Does nothing unless the ad manager holds a full-page ad.
        if (!adManager.isFullPage) {
            return
        }
        if (AppInfo.watchObject.isLoggable) {
            AppInfo.watchObject.log("Placing full page ad")
        }
        // The count passed is the number of items on the pages before the current one: pages of 2,
        // 3 and 1 items give 6 when pageIndex is 3.
        val fullPageAd = adManager.onPageShown(pageIndex, items.take(pageIndex).sumOf { it.items.size }, null)
        val asset = fullPageAd?.asset
        // A page number equal to the list size appends the ad page at the end.
        if (fullPageAd != null && asset != null && fullPageAd.ad.page <= items.size) {
            if (AppInfo.watchObject.isLoggable) {
                AppInfo.watchObject.log("Adding the group on ${fullPageAd.ad.page}, current page is $pageIndex")
            }
            val adGroup = SectionPageGrouper.newAdGroup(section, fullPageAd)
            val newItems = items.toMutableList()
            newItems.add(fullPageAd.ad.page, adGroup)
            items = newItems
        } else if (AppInfo.watchObject.isLoggable) {
            AppInfo.watchObject.log("Ad was invalid :(")
        }
    }

    /**
     * Acts once, only when the feature is on and pageIndex is 6, and only when at least 4
     * recommendations come back for this section.
     */
    @Synchronized
    fun placeFollowPage(pageIndex: Int) {
        // Stick in the follow page.
        if (followPageAdded || !Features.listEnabled || pageIndex + 1 != 7) {
            return
        }

        FlipboardManager.instance.loadRecommendations { map ->
            val recommendations = map[section.remoteId]
            if (recommendations != null && recommendations.size >= 4) {
                if (AppInfo.watchObject.isLoggable) {
                    AppInfo.watchObject.log("Placing follow page")
                }
                val followPageGroup = SectionPageGrouper.newFollowDiscoveryGroup(section)
                // The callback locks the paginator itself, as it is not assured to run under this
                // method's lock.
                synchronized(this@SectionPaginator) {
                    val newItems = items.toMutableList()
                    // The page goes right after page 6. It is skipped when the list is shorter
                    // than that by the time the callback runs.
                    if (newItems.size >= 7) {
                        newItems.add(7, followPageGroup)
                        items = newItems
                    }
                }
            }
        }
        // Set as soon as the request is made, whatever the callback finds, so the request is made
        // only once.
        followPageAdded = true
    }


    /**
     * Marks the section inactive and saves it first. Only regular pages are kept, and restoreState
     * adds the pinned page back in front of them; queued items are kept as ids and looked up again
     * when restored.
     */
    fun saveState(): Bundle {
        section.setActive(false)
        FlipboardManager.instance.user.saveSection(section)
        val bundle = Bundle()
        bundle.putParcelableArrayList(GROUP_ITEMS_KEY,
                ArrayList(items.filter { it.pageType == SectionGroup.PageType.REGULAR }))
        bundle.putStringArrayList(UNGROUPED_ITEM_IDS_KEY,
                ArrayList(ungroupedItems.map { it.id }))
        return bundle
    }

    private fun prefetchSectionItems(sectionItems: List<FeedItem>) {
        // Each item is prefetched along with its referenced item and its child items, all mapped
        // to their primary item.
        val allItems = sectionItems + sectionItems.mapNotNull { it.refersTo } + sectionItems.flatMap { it.items ?: emptyList() }
        FlipboardManager.instance.prefetchItems(allItems.map { it.primaryItem })
    }

    /**
     * Sends the first page-shown call, for page 0 with 0 items, once per reset; setting
     * adsNeedInit back to false goes through the delegate but doesn't call back here.
     */
    private fun initAdsIfNeeded() {
        if (entered && adsNeedInit) {
            adManager.onPageShown(0, 0, null)
            adsNeedInit = false
        }
    }

    /**
     * Inner class, so its setter can call initAdsIfNeeded on the paginator; only setting true
     * triggers the call.
     */
    inner class BooleanProperty(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean = value
        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value
            if (value) {
                initAdsIfNeeded()
            }
        }
    }

    /**
     * Bundle keys shared by saveState and restoreState.
     */
    companion object {

        private val GROUP_ITEMS_KEY = "grouped_items"
        private val UNGROUPED_ITEM_IDS_KEY = "ungrouped_item_ids"
    }
}
