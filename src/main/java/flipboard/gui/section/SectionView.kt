/*
 * Shows one section as a flippable stack of pages and tracks how the reader uses it. Construction
 * builds the flip view, adds a page scrubber on tablets, and wires page listeners that drive the
 * SectionPaginator. On each selected page they update page visibility, load more pages and count
 * flips; on each idle state they record ad and impression views. bindPager must be called next: it
 * creates the adapter, restores saved state, adds end pages and subscribes to section, activity,
 * usage and user events. activate/logSectionEnter and deactivate/endSession bracket a usage
 * session counted in usageStats, and destroy tears the listeners and subscriptions down.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Pair
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.google.firebase.analytics.FirebaseAnalytics
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.activities.BaseFragment
import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.AnalyticsProvider
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.flip.FlipPager
import flipboard.flip.FlipView
import flipboard.gui.FLTextView
import flipboard.gui.ToastUtil
import flipboard.gui.board.ContentGuide
import flipboard.gui.board.MagazineDialogs
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.section.item.SectionItemView
import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Account
import flipboard.service.FlapClient
import flipboard.service.FlintHelper
import flipboard.service.FlipboardManager
import flipboard.service.OfflineFetchTask
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.User
import flipboard.toolbox.ActivityEvents
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.subscribeOnBackground
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UnwantedUsage
import flipboard.usage.UsageHelper
import flipboard.util.ActionSheet
import flipboard.util.ActivityUtil
import flipboard.util.FlipboardUtils
import flipboard.util.NavigationHelper
import flipboard.util.bindToActivity
import flipboard.util.logThrowable
import flipboard.util.ImageManager
import flipboard.util.Log2
import flipboard.util.RateMeHelper
import flipboard.util.SocialHelper
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as the toolbar menu, item click and item long-click listener for its pages. getActivity is
 * called on each use and may return null, so most handlers skip their work when it does.
 */
class SectionView(
    private val originalNavFrom: String,
    private val showsTitle: Boolean,
    @JvmField val section: Section,
    private val activityHost: BaseFragment?,
    private val showsHeader: Boolean,
    private val isEditable: Boolean,
    showSectionCover: Boolean,
    pinnedItem: SectionGroup?,
    internal val getActivity: () -> FlipboardActivity?
) : Toolbar.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Set in bindPager. Until then the paginator callback in init has no adapter, and any groups
     * it produces are not applied.
     */
    var adapter: SectionPagerAdapter? = null
    /**
     * Read only inside bindPager, so it has to be set before that call for the pull-to-refresh
     * page to be added.
     */
    var pullToRefreshEnabled: Boolean = false
    private var titleView: View? = null
    /**
     * True between activate and deactivate. isActive reads it, and destroy uses it to decide
     * whether an open session must be closed.
     */
    private var active: Boolean = false
    private val navArgs: Bundle = Bundle(1).apply { putString("flipboard_nav_from", "layout") }
    private var subscriptions: MutableList<Subscription> = ArrayList()
    /**
     * Makes the enter event and the viewed event fire at most once per session. endSession can
     * also run on an io thread from the activity-event subscription, which is why a
     * compare-and-set flag is used.
     */
    private val sessionStarted = AtomicBoolean(false)
    /**
     * Counters for the current session. endSession swaps in a fresh instance, so listeners read
     * this property each time rather than keeping the old object.
     */
    var usageStats = SectionEvents()
    /**
     * Nav source sent with this session's events. It starts as originalNavFrom and becomes the
     * argument passed to endSession for the next session.
     */
    private var navFrom: String = originalNavFrom
    internal var paginator: SectionPaginator
    /**
     * Only created on tablets; it is null on phones, hence the safe calls on it.
     */
    val scrubber: SectionScrubber?
    val contentView: View
    /**
     * Always the same object as flipView, exposed through the pager interface.
     */
    val pager: FlipPager
    val flipView: FlipView
    private val pageChangeListener: FlipView.OnFlipStateChangeListener
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    init {
        // Each new list of groups from the paginator replaces the adapter's groups, and the
        // adapter is then notified of the change.
        paginator = SectionPaginator(section, { groups ->
            adapter?.let {
                it.groups = groups
                it.notifyChanged()
            }
        }, showSectionCover, getActivity)
        // With a pinned item, page 0 holds it and the section session starts only once the reader
        // flips past it (see the page-selected listener and bindPager).
        paginator.pinnedItem = pinnedItem

        val activity = getActivity()
        // Tablets inflate a layout holding both the flip view and the scrubber; phones use a bare
        // FlipView as the whole content view.
        if (AppInfo.isTablet) {
            contentView = View.inflate(activity, R.layout.section_with_scrubber, null)
            flipView = contentView.findViewById<android.view.View>(R.id.section_view_flipview) as FlipView
            scrubber = contentView.findViewById<android.view.View>(R.id.section_view_scrubber) as SectionScrubber
            // Keeps the scrubber's marker on the page the flip view lands on.
            flipView.addOnPageSelectedListener { index, _ ->
                scrubber?.setPosition(index)
            }

            scrubber?.setScrubberListener(object : SectionScrubber.ScrubberListener {
                override fun onScrub(page: Int) {
                    // Dragging the scrubber jumps straight to the page without animation.
                    flipView.setCurrentItem(page, false)
                }
            })

            // The left label steps back one page with animation.
            scrubber?.setLeftLabelClick(View.OnClickListener { flipView.setCurrentItem(flipView.currentItem - 1, true) })

            scrubber?.setRightLabelClick(View.OnClickListener {
                // The right label jumps to the last adapter page; with no adapter bound yet, the
                // click does nothing.
                with(adapter ?: return@OnClickListener) {
                    flipView.setCurrentItem(count - 1, true)
                }
            })


        } else {
            scrubber = null
            flipView = FlipView(activity)
            contentView = flipView
        }
        flipView.setOffscreenPageLimit(2)
        // pager and flipView refer to one object; the rest of the class uses either name.
        pager = flipView


        pageChangeListener = object : FlipView.OnFlipStateChangeListener {
            override fun onStateChanged(state: FlipView.FlipState) {
                // IDLE means the flip has settled, so page-view accounting runs once per landing
                // rather than during the motion.
                if (state == FlipView.FlipState.IDLE) {
                    val currentItem = pager.currentItem
                    if (PaginatorLog.getLog().isEnabled) {
                        PaginatorLog.getLog().info("Landed on page " + currentItem, *arrayOfNulls<Any>(0))
                    }
                    // The flip view can show pages beyond the paginator's list, such as end pages,
                    // so the index is bounds-checked and such pages get no ad or impression
                    // records.
                    val group = if (currentItem < paginator.items.size) paginator.items[currentItem] else null
                    if (group != null) {
                        // The ad for the page is found in this order: the group's ad source, then
                        // the first item with a flintAd, then the franchise item's flintAd. For
                        // example, a group with no ad source whose second item has a flintAd
                        // reports that item's ad.
                        var ad: Ad? = group.adSource?.ad
                        if (ad == null) {
                            for (groupItem in paginator.items[currentItem].items) {
                                if (groupItem.flintAd != null) {
                                    ad = groupItem.flintAd
                                    break
                                }
                            }
                            if (ad == null && paginator.items[currentItem].franchise != null) {
                                ad = paginator.items[currentItem].franchise?.item?.flintAd
                            }
                        }
                        if (PaginatorLog.getLog().isEnabled) {
                            PaginatorLog.getLog().info("Ad here: " + ad?.ad_id, *arrayOfNulls<Any>(0))
                        }
                        // The ad manager is told the page index, the found ad (or null) and how
                        // many items the page shows.
                        paginator.adManager.onPageViewed(currentItem, ad, group.items.size, null)
                        // An impression is recorded for every item of the group's section that has
                        // an impressionValue, then one for the section itself if it has one.
                        group.section?.items?.filter { it.impressionValue != null }?.forEach { item ->
                            FlintHelper.recordEvent(item.impressionValue, FlintHelper.EventType.IMPRESSION, null)
                        }
                        group.section?.impressionValue?.let { value ->
                            FlintHelper.recordEvent(value, FlintHelper.EventType.IMPRESSION, null)
                        }
                    }
                    // These run even when no group exists at the index, so landing past the last
                    // paginated page still keeps the end marker, preloads neighbours and asks for
                    // more.
                    paginator.ensureEndMarker()
                    paginator.preloadAround(currentItem)
                    paginator.loadMore()
                }
                if (state == FlipView.FlipState.FLIPPING) {
                    // Each flip that starts moving is counted toward the rate-me decision.
                    RateMeHelper.countFlip()
                }
            }
        }

        flipView.addOnFlipStateChangeListener(pageChangeListener)

        // Holds the page view that is currently shown.
        val currentPageArr = arrayOfNulls<View>(1)
        // Seeded with the view showing at construction, so the first page change can hide it.
        currentPageArr[0] = flipView.currentView
        // forward is true when the change came from flipping ahead; it selects the method reported
        // in the enter event below.
        flipView.addOnPageSelectedListener { newPage, forward ->
            currentPageArr[0]?.let {
                // Only the newly selected page is marked visible; the previous one is marked
                // hidden first.
                AndroidUtil.setPageVisible(it, false)
            }
            val view = flipView.currentView
            AndroidUtil.setPageVisible(view, true)
            currentPageArr[0] = view

            // pageIndex is updated before the load-more check below, which depends on it.
            paginator.pageIndex = newPage
            paginator.placeFollowPage(newPage)
            paginator.onPageChanged()

            // Never on the first page. A synthetic rate-me item is put in front of the ungrouped
            // items; its id embeds the current time so repeated insertions get distinct ids. The
            // launch count and time are then saved under the rate-me keys.
            if (newPage > 0 && RateMeHelper.shouldShow()) {
                val rateMeItem = FeedItem().apply {
                    type = FeedItem.TYPE_RATE_ME
                    id = "synthethic-rate-me-" + System.currentTimeMillis()
                }
                paginator.ungroupedItems = listOf(rateMeItem) + paginator.ungroupedItems
                val prefsEditor = FlipboardManager.preferences.edit()
                prefsEditor.putInt(RateMeHelper.launchCountKey, AppInfo.getLaunchCount()).putLong(RateMeHelper.lastShownKey, System.currentTimeMillis()).apply()
            }

            // Loads more once two or fewer pages remain ahead. For example, with 10 pages and
            // pageIndex 8, 10 - 8 = 2 triggers a load.
            if (paginator.items.size - paginator.pageIndex <= 2) {
                paginator.loadMore()
            }

            // Returning to a pinned page 0 closes the session. Any other page opens one if needed,
            // first sending an enter event typed favorite_section with method swipe when flipping
            // forward and tap otherwise.
            if (newPage == 0 && paginator.pinnedItem != null) {
                deactivate()
            } else {
                if (!isActive(this)) {
                    val navEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    navEvent.set(UsageEvent.CommonEventData.type, "favorite_section")
                    navEvent.set(UsageEvent.CommonEventData.method, if(forward) "swipe" else "tap")
                    navEvent.submit()
                    activate()
                }
                // Flips are counted on every non-pinned selection. Only REGULAR pages add their
                // items to the session's ungroupedItems, which endSession reports as number_items.
                usageStats.flipCount++
                val pages = paginator.items
                // Guards against a selected index outside the paginator's pages.
                val page = if (newPage >= 0 && newPage <= pages.lastIndex) pages[newPage] else null
                if (page != null && page.pageType == SectionGroup.PageType.REGULAR) {
                    usageStats.ungroupedItems.addAll(page.items)
                }
            }
        }
        // Fires on every layout pass, but does work only when the pager's size actually differs
        // from the size the paginator last laid out for.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val width = pager.width
            val height = pager.height
            if (paginator.width != width || paginator.height != height) {
                paginator.width = width
                paginator.height = height
                // An empty Observable completes immediately, so this just runs RelayoutAction once
                // on the computation scheduler, off the main thread.
                Observable.empty<Any>()
                        .subscribeOnComputation()
                        .doOnCompleted(SectionPaginator.RelayoutAction(paginator))
                        .subscribe()
            }
        }
    }

    /**
     * Convenience form that shows the header, hides the section cover and has no pinned item.
     */
    constructor(
            originalNavFrom: String,
            showsTitle: Boolean,
            section: Section,
            activityHost: BaseFragment?,
            isEditable: Boolean,
            getActivity: () -> FlipboardActivity?
    ) : this(originalNavFrom, showsTitle, section, activityHost, true, isEditable, false, null, getActivity)

    /**
     * Must run once after construction. Without an activity it returns early, leaving the adapter
     * null and none of the subscriptions below made.
     */
    fun bindPager(restoredState: Bundle?) {
        val listener = View.OnClickListener { view -> showContentGuide(this, view) }
        val activity = getActivity() ?: return
        val adapterLocal = SectionPagerAdapter(
                activity,
                section,
                this,
                this,
                this,
                listener,
                { usageStats.flipCount++ },
                navFrom,
                showsTitle,
                showsHeader,
                isEditable,
                usageStats
        )
        // Assigned before the paginator restores state, so groups emitted during the restore reach
        // the adapter through the init callback.
        this@SectionView.adapter = adapterLocal

        var pagerBundle: Bundle? = null
        if (restoredState != null) {
            // Reads the same "paginator" key that saveState writes. A breadcrumb notes that a
            // restore happened for this section.
            pagerBundle = restoredState.getBundle("paginator")
            if (pagerBundle != null) {
                FlipboardManager.crashInfo.breadcrumbs.add("restore_state_for_" + section.remoteId)
            }
        }
        // Called even with null, so the paginator is initialised whether or not there was saved
        // state.
        paginator.restoreState(pagerBundle)

        // The adapter is attached after the restore so its count already includes restored pages
        // when the saved index is applied.
        flipView.setAdapter(adapterLocal)

        if (restoredState != null) {
            // The saved index is applied only if it exists. For example, index 5 with a count of 5
            // fails 5 > 5 and is logged at INFO instead of being set.
            val index = restoredState.getInt("section_page_index")
            if (adapterLocal.count > index) {
                pager.setCurrentItem(index)
            } else {
                logThrowable(
                        IllegalStateException("Restored page index doesn't exist"),
                        FlipboardUtils.Severity.INFO,
                        "Index was " + index + ", but adapter size was " + adapterLocal.count
                )
            }
        }

        // The pull page is armed while the over-flip passes the threshold. A release past the
        // threshold asks SectionUpdater to refresh the section.
        if (pullToRefreshEnabled) {
            val topPullPage = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, flipView, false) as PullToRefreshPage

            flipView.setPullPage(topPullPage, object : FlipView.OverFlipListener {
                override fun onOverFlip(f1: Float) {
                    topPullPage.setWillRefresh(f1 > SectionViewSettings.getOverFlipThreshold())
                }

                override fun onOverFlipEnd(f1: Float) {
                    if (f1 > SectionViewSettings.getOverFlipThreshold()) {
                        SectionUpdater.refreshSection(section, false)
                    }
                }
            })
        }

        // In this network mode the end page becomes a manual load-more control instead of a plain
        // filler page.
        if (NetworkManager.isOnDemandMobileOnly) {
            val loadMorePage = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, flipView, false) as PullToRefreshPage
            loadMorePage.setStateNotOverFlipTextId(R.string.flip_up_to_load_more)
            loadMorePage.setStateOverFlipTextId(R.string.release_to_load_more)
            flipView.setEndPage(loadMorePage, object : FlipView.OverFlipListener {
                override fun onOverFlip(f1: Float) {
                    loadMorePage.setWillRefresh(f1 > SectionViewSettings.getOverFlipThreshold())
                }

                override fun onOverFlipEnd(f1: Float) {
                    if (f1 > SectionViewSettings.getOverFlipThreshold()) {
                        SectionUpdater.loadMore(section)
                        // After requesting more items, the view advances one page only if the
                        // paginator already has a next page to show.
                        if (paginator.hasNextPage()) {
                            flipView.setCurrentItem(flipView.currentItem + 1, true)
                        }
                    }
                }
            })
        } else {
            // Otherwise the end page is a plain view in the dark background colour, with no
            // over-flip handling.
            val endPageView = View(activity)
            endPageView.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_material_dark))
            flipView.setEndPage(endPageView, null)
        }
        // The scrubber's page count is set now and then kept in step with every adapter change.
        scrubber?.setNumberOfPages(adapterLocal.count)
        adapterLocal.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(adapterLocal.count)
            }
        })

        // Removed again in destroy; this is the listener that triggers relayout on size changes.
        flipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // Invite events are tied to the activity's lifecycle and handled on the main thread; only
        // InviteReceived is acted on.
        subscriptions.add(bindToActivity(section.inviteEvents.asObservable()
                .observeOn(AndroidSchedulers.mainThread()), activity)
                .subscribe { event ->
                    if (event is Section.InviteAction.InviteReceived) {
                        val invite = event.invite
                        // Ignored unless the activity is running, because each branch shows UI or
                        // starts an activity.
                        if (activity.isRunning()) {
                            val user = FlipboardManager.instance.user
                            // A user not yet set up is sent to first launch: the smartlink message
                            // is turned off, the intent asks for the invite dialog, and this
                            // activity finishes.
                            if (!user.isSetUp()) {
                                FlipboardManager.preferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
                                val intent = NavigationHelper.createFirstLaunchIntent(activity)
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                intent.putExtra(FlipboardManager.extraShowInviteDialogKey, true)
                                activity.startActivity(intent)
                                activity.finish()
                            } else if (user.isAnonymous()) {
                                // Anonymous users must create an account before accepting, so a
                                // dialog offers account creation for this invite.
                                val dialog = AlertDialogFragment()
                                dialog.setTitleRes(R.string.accept_invite_flipboard_account_required_alert_title)
                                dialog.setMessage(Format.format(activity.getString(R.string.first_launch_required_to_accept_invite_message), invite.title))
                                dialog.setPositiveButtonRes(R.string.fl_account_create_button_title)
                                dialog.setNegativeButtonRes(R.string.cancel_button)
                                dialog.setListener(CreateAccountForInviteListener(activity, invite, section))
                                dialog.show(activity.getDialogFragmentManager(), "create_for_invite")
                            } else {
                                // A set-up, non-anonymous user goes straight to the accept prompt.
                                showAcceptPrompt(activity, section, invite)
                            }
                        }
                    }
                })
        // Handled on an io thread and only while this view is active. ActivityCreated re-logs
        // section enter, which does nothing if a session is already open; Background ends the
        // session with "background" as the next nav source.
        subscriptions.add(ActivityEvents.events.observeOn(Schedulers.io())
                .doOnNext {
                    val appState = it
                    if (isActive(this)) {
                        if (appState is ActivityEvents.ActivityEvent.ActivityCreatedEvent) {
                            logSectionEnter()
                        } else if (appState is ActivityEvents.ActivityEvent.BackgroundEvent) {
                            endSession("background")
                        }
                    }
                }
                .subscribe())
        // With a pinned item the session waits until the reader flips off page 0.
        if (paginator.pinnedItem == null) {
            activate()
        }
        // A pause records its start time and a paused flag in the current usageStats; a resume
        // hands back to usageStats.onResume.
        subscriptions.add(activity.lifecycle()
                .doOnNext {
                    if (it == ActivityEvent.PAUSE) {
                        val stats = usageStats
                        stats.pauseStartTime = SystemClock.elapsedRealtime()
                        stats.isPaused = true
                    } else if (it == ActivityEvent.RESUME) {
                        usageStats.onResume()
                    }
                }
                .subscribe())
        // Time reported elsewhere for this section, as matched by event.source, is added to the
        // session's time spent.
        subscriptions.add(SectionEvents.timeSpentEvents.events()
                .filter { event -> event.source.matches(section) }
                .doOnNext { event -> usageStats.additionalTimeSpent += event.duration }
                .subscribe())
        // Hiding a group item removes its pages, refills through loadMore and shows a toast.
        subscriptions.add(FlipboardManager.instance.user.userEvents.events()
                .doOnNext { event ->
                    if (event is User.HideItemEvent && event.item.isGroup) {
                        val itemId = event.item.id
                        if (itemId != null) {
                            // Every page whose franchise item has the hidden id is dropped; pages
                            // without a franchise are kept.
                            paginator.items = paginator.items.filter { itemId != it.franchise?.item?.id }
                            paginator.loadMore()
                            paginator.getActivity()?.let { act ->
                                ToastUtil.show(act, act.getString(R.string.hidden_item_text_hidden))
                            }
                        }
                    }
                }
                .subscribe())

    }

    /**
     * Taps on items open them, except in limited-access mode, for views without a FeedItem tag,
     * and for the section cover.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.isLimitedAccess()) {
            return
        }

        val item: FeedItem = view.tag as FeedItem? ?: run {
            SectionViewSettings.getLog().info("View had a null tag or item is section cover, can't handle click")
            return
        }
        if (item.isSectionCover) {
            SectionViewSettings.getLog().info("View had a null tag or item is section cover, can't handle click")
            return
        }
        val currentActivity = getActivity() ?: return
        // The full page list and ad metrics are passed along with the item, the section and the
        // tapped view.
        SectionItemOpener.openItem(item, section, paginator.items, paginator.adManager.adMetrics(), currentActivity, false, view)
        // A tap is counted only after the item is opened. If the item's parent group carries a
        // flintAd, the click is then reported to the ad click tracker.
        usageStats.tapCount++

        item.parentGroup?.flintAd?.let { FlintHelper.clickTracker.onAdClicked(it) }
    }

    /**
     * Returns false, leaving the long press unconsumed, in limited-access mode or when no
     * interactive activity exists.
     */
    override fun onLongClick(clickedView: View): Boolean {
        if (FlipboardManager.isLimitedAccess()) {
            return false
        }

        val currentActivity = getActivity()
        if (currentActivity != null && currentActivity.isInteractive()) {
            val navEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            navEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventAction.long_click)
            navEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            navEvent.submit()

            // Assumes long-click listeners are attached only to SectionItemView instances.
            val item: FeedItem = (clickedView as SectionItemView).getItem()
            clickedView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            FeedItemMenu(currentActivity, section, item, "layout_overflow").showOverflowMenu("layout")
            // Returning true consumes the long press so no click follows.
            return true
        }
        return false
    }

    /**
     * Marks the view and paginator as entered, then opens a session if none is open.
     */
    fun activate() {
        active = true
        paginator.entered = true
        logSectionEnter()
    }

    /**
     * Opens a session once. It stamps the start time, submits a section enter event with the
     * current nav source, and logs section_enter to Firebase with the id, source and, when
     * present, the title and feed type.
     */
    fun logSectionEnter() {
        if (sessionStarted.compareAndSet(false, true)) {
            usageStats.startTime = SystemClock.elapsedRealtime()
            val event = UsageHelper.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()

            val analytics = AnalyticsProvider.firebaseAnalytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, section.remoteId)
            bundle.putString("source", navFrom)
            val title = section.getTitle()
            if (title != null) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title)
            }
            val contentType = section.tocSection.feedType
            if (contentType != null) {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
            }
            analytics.logEvent("section_enter", bundle)

        }
    }

    /**
     * Clears the entered state and closes the session. The next session's nav source is reset to
     * the one the view was created with.
     */
    fun deactivate() {
        paginator.entered = false
        active = false
        endSession(originalNavFrom)
    }

    /**
     * Closes the open session, if any, and submits the section viewed event with the session
     * counters.
     */
    fun endSession(nextSessionNavFrom: String) {
        if (sessionStarted.compareAndSet(true, false)) {
            // A session still paused is first brought back through onResume before time spent is
            // measured.
            if (usageStats.isPaused) {
                usageStats.onResume()
            }
            val sectionEvent = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
            sectionEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            sectionEvent.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
            sectionEvent.set(UsageEvent.CommonEventData.item_density_override, section.getItemDensityOverride())
            sectionEvent.set(UsageEvent.CommonEventData.ad_type, section.adType)
            sectionEvent.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
            sectionEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            sectionEvent.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
            sectionEvent.set(UsageEvent.CommonEventData.layout_time_spent, usageStats.layoutTimeSpent())
            sectionEvent.set(UsageEvent.CommonEventData.tap_count, usageStats.tapCount)
            sectionEvent.set(UsageEvent.CommonEventData.number_items, usageStats.ungroupedItems.size)
            sectionEvent.set(UsageEvent.CommonEventData.flip_count, usageStats.flipCount)

            // For example, 60000 ms of layout time plus 5000 reported elsewhere minus 10000 paused
            // gives 55000. Values above 43200000 ms (12 hours) or below zero are reported as
            // unwanted usage and left out of the event.
            val timeSpentMs = usageStats.layoutTimeSpent() + usageStats.additionalTimeSpent - usageStats.pausedDuration
            if (timeSpentMs > 43200000L || timeSpentMs < 0) {
                Log2.main.warning("time_spent in section is too high/low to be accurate")
                UnwantedUsage.report(UsageEvent.EventAction.unwanted, "invalid_time_spent_in_section")
            } else {
                sectionEvent.set(UsageEvent.CommonEventData.time_spent, timeSpentMs)
            }

            // Paywall status and access level are added only for services with subscription
            // support.
            if (Account.hasSubscriptionSupport(section.service)) {
                val user = FlipboardManager.instance.user
                val service = section.service
                sectionEvent.set(UsageEvent.CommonEventData.partner_paywall_status, user.getPaywallStatus(service))
                sectionEvent.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.getPaywallAccessLevel(service))
            }

            sectionEvent.submit()

            // Counters restart empty for the next session, which will carry the given nav source.
            usageStats = SectionEvents()
            navFrom = nextSessionNavFrom

            // Every page's dirty flag is cleared when the session closes.
            paginator.items.forEach { it.dirty = false }
        }
    }

    /**
     * Returns true for every id it handles, including those whose action is skipped for lack of an
     * activity, and false for any other id.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // After the tap event, this falls through to the shared return true.
            R.id.menu_flip_compose -> {
                UsageHelper.createTapEvent("flip_compose").submit()
                getActivity()?.run {
                    ActivityUtil.openFlipCompose(this, section.meta.profileSectionLink, section.remoteId)
                }
            }
            R.id.section_to_top -> {
                pager.setCurrentItem(0, true)
                return true
            }
            // The section is shortened first; the first element of the result pair becomes the
            // sourceURL of a section link item, which is then flipped.
            R.id.section_flip_into -> {
                val flipboardActivity = getActivity() as FlipboardActivity
                FlapClient.shortenSection2(flipboardActivity, section.remoteId, section.getTitle(), section.tocSection.imageUrl, false)
                        .doOnNext { result ->
                            val pair = result as Pair<*, *>
                            val link = FeedSectionLink(section, section.tocSection.feedType)
                            link.sourceURL = pair.first as String
                            SocialHelper.flipItem(flipboardActivity, flipboardActivity.getRootContentView(), section, FeedItem(link), "layout")
                        }
                        .subscribe(ObserverAdapter())
            }
            R.id.section_edit_magazine -> {
                getActivity()?.let {
                    MagazineDialogs.showSectionMenu(it, section, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
            }
            R.id.section_open_content_drawer -> {
                getActivity()?.let {
                    ContentDrawerTabletActivity.start(it as Activity, null, "simple_content_guide")
                }
            }
            R.id.section_block_user_toggle -> {
                getActivity()?.let {
                    SocialHelper.toggleBlockAuthor(section, it)
                }
            }
            R.id.section_remove_self_as_contributor -> {
                getActivity()?.let { showRemoveSelfPrompt(it, section) }
            }
            // Shares through SectionShareCallback once the section is shortened; the request is
            // bound to the activity's lifecycle.
            R.id.section_share_section -> {
                getActivity()?.let {
                    bindToActivity(
                            FlapClient.shortenSection2(it, section.remoteId, section.getTitle(), section.tocSection.imageUrl, false)
                                    .doOnNext(SectionShareCallback(it, this)),
                            it
                    ).subscribe(ObserverAdapter())
                }
            }
            R.id.section_sync_offline -> {
                getActivity()?.let {
                    OfflineFetchTask(it, listOf(section)).startSync()
                }
            }
            R.id.section_item_prominence_override -> {
                getActivity()?.let {
                    it.startActivity(Intent(it, SettingsDensityActivity::class.java).apply {
                        putExtra("sid", section.remoteId)
                    })
                }
            }
            // On phones this menu id is handled but nothing is opened.
            R.id.section_open_search -> {
                if (AppInfo.isTablet) {
                    val searchIntent = Intent(getActivity(), SearchTabletActivity::class.java)
                    getActivity()?.startActivity(searchIntent)
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Records a breadcrumb, then returns null when the paginator has no regular items. bindPager
     * then restores with a null bundle and no page index.
     */
    fun saveState(): Bundle? {
        FlipboardManager.crashInfo.breadcrumbs.add("save_state_for_" + section.remoteId)
        if (!paginator.hasRegularItems()) {
            return null
        }
        val bundle = Bundle()
        // The keys must match those read in bindPager.
        bundle.putBundle("paginator", paginator.saveState())
        bundle.putInt("section_page_index", pager.getCurrentItem())
        return bundle
    }

    /**
     * Stops the paginator's ads and loading, removes both listeners, and unsubscribes everything
     * bindPager added.
     */
    fun destroy() {
        paginator.run {
            if (PaginatorLog.getLog().isEnabled) {
                PaginatorLog.getLog().info("Destroying paginator $this", *arrayOfNulls<Any>(0))
            }
            adManager.destroy()
            loadSubscription?.unsubscribe()
            loadSubscription = null
        }
        flipView.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        flipView.removeOnFlipStateChangeListener(pageChangeListener)
        subscriptions.forEach {
            it.unsubscribe()
        }
        subscriptions.clear()
        // A still-active view is deactivated last so its session gets its viewed event.
        if (active) {
            deactivate()
        }
    }

    fun onPageboxClick(view: View){
        println("Clicked "+view)
    }

    companion object {

        /**
         * Static form of the active flag, used by the listeners and subscriptions above.
         */
        @JvmStatic
        fun isActive(sectionView: SectionView): Boolean {
            return sectionView.active
        }

        /**
         * Does nothing for sections whose content guide is hidden, or when neither a title view
         * nor an activity is available.
         */
        @JvmStatic
        fun showContentGuide(sectionView: SectionView, titleViewArg: View?) {
            if (sectionView.section.isContentGuideHidden()) {
                return
            }
            var titleViewLocal: View? = titleViewArg
            // Falls back to the header title view on the currently shown page.
            if (titleViewLocal == null) {
                titleViewLocal = sectionView.pager.currentView?.findViewById(R.id.header_title_view)
            }

            val activity = sectionView.getActivity()
            if (titleViewLocal != null && activity != null) {
                val section = sectionView.section
                // The guide type is picked in a fixed order: full guide, magazine, board, header,
                // profile, and otherwise the topic guide. A section matching several kinds gets
                // the first one.
                if (section.usesFullContentGuide()) {
                    ContentGuide.showContentGuide(activity, section, UsageEvent.MethodEventData.content_guide, "fast_section_switcher")
                } else if (section.isMagazine) {
                    val actionSheet = ActionSheet.create(activity)
                    val smartBoard = actionSheet.inflate(R.layout.content_guide_magazine)
                    val header = smartBoard.findViewById<android.view.View>(R.id.content_guide_header) as FLTextView
                    val avatar = smartBoard.findViewById<android.view.View>(R.id.content_guide_avatar) as ImageView
                    val magazineIcon = smartBoard.findViewById<android.view.View>(R.id.content_guide_mag_icon) as ImageView
                    // The non-null assertion requires the magazine guide layout to contain the
                    // overflow view.
                    val overflowOptions = smartBoard.findViewById<android.view.View>(R.id.content_guide_overflow_options)!!
                    val postIconText = smartBoard.findViewById<android.view.View>(R.id.content_guide_post_icon_text) as FLTextView
                    val contentList = smartBoard.findViewById<android.view.View>(R.id.content_guide_content_list) as RecyclerView
                    // The guide list and the subtitle load on io threads and are bound on the main
                    // thread; the sheet is shown before they arrive.
                    FlapClient.client.getContentGuide(section.remoteId)
                            .subscribeOnIo()
                            .observeOnMain()
                            .doOnNext(ContentGuide.MagazineGuideListBinder(contentList, activity))
                            .subscribe(ObserverAdapter())
                    magazineIcon.setColorFilter(ColorUtil.getColor(activity, R.color.brand_red))
                    header.text = section.getTitle()
                    val subtitle = smartBoard.findViewById<android.view.View>(R.id.content_guide_subtitle) as FLTextView
                    FlapClient.fetchSectionDetails(section)
                            .subscribeOnIo()
                            .observeOnMain()
                            .doOnNext(ContentGuide.MagazineGuideSubtitleBinder(activity, section, actionSheet, subtitle))
                            .subscribe(ObserverAdapter())
                    overflowOptions.setOnClickListener(ContentGuide.MagazineGuideOverflowClick(actionSheet, activity, section, "fast_section_switcher"))
                    // The avatar and name come from the user's flipboard account. Without a
                    // profile image URL, the default avatar made from the name is used directly.
                    val account = FlipboardManager.instance.user.getAccount("flipboard")
                    val avatarUrl = account?.getProfileImageUrl()
                    val name = account?.getName()
                    postIconText.text = name
                    val defaultAvatar = DefaultAvatar.create(activity, name,
                            activity.resources.getDimensionPixelSize(R.dimen.content_guide_icon_size))
                    if (avatarUrl != null) {
                        ImageManager.with(activity).placeholder(defaultAvatar).load(avatarUrl).loadInto(avatar)
                    } else {
                        avatar.setImageDrawable(defaultAvatar)
                    }
                    actionSheet.setContentView(smartBoard)
                    ContentGuide.trackShown(section)
                    actionSheet.show()
                } else if (section.isBoard) {
                    val board = FlipboardManager.instance.user.findBoard(section.remoteId)
                    ContentGuide.showBoardGuide(activity, section, board, "fast_section_switcher")
                } else if (section.usesHeaderContentGuide()) {
                    // The header guide fills its subtitle from the section's content, mapped on a
                    // background thread and bound on the main thread.
                    val actionSheet = ActionSheet.create(activity)
                    val smartBoard = actionSheet.inflate(R.layout.content_guide_header)
                    val header = smartBoard.findViewById<android.view.View>(R.id.content_guide_header_header) as FLTextView
                    val overflowOptions = smartBoard.findViewById<android.view.View>(R.id.content_guide_header_overflow_options) as ImageView
                    val subtitle = smartBoard.findViewById<android.view.View>(R.id.content_guide_header_subtitle) as FLTextView
                    header.text = section.getTitle()
                    section.observeContent()
                            .subscribeOnBackground()
                            .map(ContentGuide.HeaderGuideMapper.INSTANCE)
                            .observeOnMain()
                            .subscribe(ContentGuide.HeaderGuideSubtitleBinder(activity, subtitle))
                    overflowOptions.setOnClickListener(ContentGuide.HeaderGuideOverflowClick(actionSheet, activity, section, "fast_section_switcher"))
                    actionSheet.setContentView(smartBoard)
                    ContentGuide.trackShown(section)
                    actionSheet.show()
                } else if (section.isProfile) {
                    // The profile guide takes its description and image from the profile section
                    // link, falling back to a default avatar built from the section title.
                    val actionSheet = ActionSheet.create(activity)
                    val profileContentGuide = actionSheet.inflate(R.layout.content_guide_profile)
                    val header = profileContentGuide.findViewById<android.view.View>(R.id.profile_content_guide_header) as FLTextView
                    val subtitle = profileContentGuide.findViewById<android.view.View>(R.id.profile_content_guide_subtitle) as FLTextView
                    val overflowOptions = profileContentGuide.findViewById<android.view.View>(R.id.profile_content_guide_overflow_options) as ImageView
                    val avatar = profileContentGuide.findViewById<android.view.View>(R.id.profile_content_guide_avatar) as ImageView
                    val contentList = profileContentGuide.findViewById<android.view.View>(R.id.profile_content_guide_list) as RecyclerView
                    val profileSectionLink = section.meta.profileSectionLink
                    val image = profileSectionLink?.image
                    header.text = section.getTitle()
                    subtitle.setTextOrGone(profileSectionLink?.description)
                    val defaultAvatar = DefaultAvatar.create(activity, section.getTitle(),
                            activity.resources.getDimensionPixelSize(R.dimen.content_guide_icon_size))
                    if (image != null) {
                        ImageManager.with(activity).placeholder(defaultAvatar).image(image).loadInto(avatar)
                    } else {
                        avatar.setImageDrawable(defaultAvatar)
                    }
                    overflowOptions.setOnClickListener(ContentGuide.ProfileGuideOverflowClick(actionSheet, activity, section, "fast_section_switcher"))
                    section.observeContent()
                            .subscribeOnBackground()
                            .map(ContentGuide.ProfileGuideMapper.INSTANCE)
                            .observeOnMain()
                            .subscribe(ContentGuide.ProfileGuideListBinder(activity, section, contentList))
                    actionSheet.setContentView(profileContentGuide)
                    ContentGuide.trackShown(section)
                    actionSheet.show()
                } else {
                    // Every other section gets the topic guide, bound on the main thread from the
                    // section's content.
                    val actionSheet = ActionSheet.create(activity)
                    val smartBoard = actionSheet.inflate(R.layout.item_action_topic_guide)
                    val header = smartBoard.findViewById<android.view.View>(R.id.section_content_guide_header) as FLTextView
                    val subtitle = smartBoard.findViewById<android.view.View>(R.id.section_content_guide_subtitle) as FLTextView
                    val overflowOptions = smartBoard.findViewById<android.view.View>(R.id.section_content_guide_overflow_options) as ImageView
                    val logo = smartBoard.findViewById<android.view.View>(R.id.section_content_guide_logo) as ImageView
                    header.text = section.getTitle()
                    val contentList = smartBoard.findViewById<android.view.View>(R.id.section_content_guide_content_list) as RecyclerView
                    section.observeContent()
                            .observeOnMain()
                            .subscribe(ContentGuide.TopicGuideBinder(activity, section, header, overflowOptions, logo, subtitle, contentList))
                    overflowOptions.setOnClickListener(ContentGuide.TopicGuideOverflowClick(actionSheet, activity, section, "fast_section_switcher"))
                    actionSheet.setContentView(smartBoard)
                    ContentGuide.trackShown(section)
                    actionSheet.show()
                }
            }
            // Stored even when it is null, as is the case when the current page has no header
            // title view.
            sectionView.titleView = titleViewLocal
        }
    }


}
