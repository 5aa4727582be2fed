/*
 * Builds a profile screen from a collapsible header, a metric bar and a ViewFlipper holding four
 * children: a magazines cover, a likes cover, a magazine and board grid, and a zero-state view.
 * setContentPage switches between them. Metric taps go through showPage, which returns false when
 * the page is already shown, so the caller can run a secondary action instead. Data arrives
 * asynchronously. Boards fetched by loadBoards fill the grid and the magazine count. Section load
 * updates set the cover images. Account and favorites events observed while attached to a window
 * reload boards or refresh counts.
 */
package flipboard.gui.board

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.ViewFlipper
import flipboard.app.R
import flipboard.experiments.Features
import flipboard.gui.MetricBar
import flipboard.gui.SectionCoverView
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.followers.FollowersView
import flipboard.gui.personal.PersonalZeroState
import flipboard.gui.section.magazine.MagazineGridPresenter
import flipboard.io.MessageBus
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionManager
import flipboard.service.SectionUpdater
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.DataObservable
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.observableOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationHelper
import flipboard.util.OnboardingPrefs
import flipboard.util.bindToView

/**
 * Profile page with the user's header, a metric bar and the content pages it switches between.
 */
class ProfilePageView(context: Context) : CoordinatorLayout(context) {

    private val appBarLayout: AppBarLayout by bindView(R.id.profile_page_app_bar_layout)
    private val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    /**
     * Public, but its child order, set in init, must match each ContentPage's index, because
     * setContentPage selects the displayed child by page.index.
     */
    val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    private val followersCountFormat: String by bindString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFab: FloatingActionButton by bindView(R.id.magazine_grid_floating_action_button)

    /**
     * Held as a single instance so the same object registered in onAttachedToWindow is the one
     * removed in onDetachedFromWindow.
     */
    private val accountListener = AccountChangeListener()

    /**
     * Starts at TOC and is reassigned by setContentPage, which compares against it to decide
     * whether a page change happened.
     */
    var contentPage = ContentPage.TOC

    /**
     * Read for the local like and flip counts whenever a METRICS_CHANGED event arrives.
     */
    private val prefs: SharedPreferences = FlipboardManager.instance.preferences

    private val magazineGrid: MagazineGridPresenter

    private val likesView: SectionCoverView
    /**
     * Either the user's existing likes section or one created and added to the user in init, so it
     * is always set after construction.
     */
    private val likesSection: Section

    private val magazinesView: SectionCoverView
    /**
     * Stays null when the user has no "flipboard" account; the magazines cover then gets no click
     * action and no load observer.
     */
    private var magazinesSection: Section? = null

    var initialized: Boolean = false
    var hintsShown = false

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)
        // The header starts collapsed for onboarding state 1 or when the feature flag is set; the
        // zero-state view's callback can expand it again.
        if (OnboardingPrefs.getOnboardingState() == 1 || Features.BOARDING_HIDDEN) {
            appBarLayout.setExpanded(false)
        }

        profileHeaderView.setOnProfileClickListener(ProfileClickAction(context))
        profileHeaderView.setOnFollowersClickListener {
            val sheetDialog = BottomSheetDialog(context)
            val user = FlipboardManager.instance.user
            // The uid and the "flipboard" account name are read at tap time, and the name may be
            // null.
            sheetDialog.setContentView(FollowersView(context, user.uid, user.getAccount("flipboard")?.name).view)
            sheetDialog.show()
            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        profileHeaderView.setup(context)

        // The lambda is a predicate on metric type: it is true for TYPE_FOLLOWING and, when the
        // user is not logged in, for every type.
        metricBar.setMetrics(listOf(Metric(Metric.TYPE_ARTICLES), Metric(Metric.TYPE_FAVORITE), Metric(Metric.TYPE_MAGAZINE_COUNT), Metric(Metric.TYPE_FOLLOWING)), { type -> type == Metric.TYPE_FOLLOWING || !FlipboardManager.instance.user.isLoggedIn })
        // Following starts at the manager's section count and is refreshed on each
        // SECTIONS_CHANGED event.
        metricBar.setMetricValue(Metric.TYPE_FOLLOWING, FlipboardManager.instance.getSections().size)

        val recyclerView = RecyclerView(context)
        // The callback adds the owned magazines to the count the presenter reports; for example, 3
        // from the grid and 2 owned show 5.
        magazineGrid = MagazineGridPresenter(recyclerView, true, true, { count ->
            metricBar.setMetricValue(Metric.TYPE_MAGAZINE_COUNT, count + FlipboardManager.instance.user.getOwnedMagazines().size)
        })

        magazineGrid.itemClickListener = MagazineGridClickListener()
        // Passing null means no item is removed from the grid after the load.
        loadBoards(null)

        @ColorInt val fabIconColor = ContextCompat.getColor(context, R.color.white)
        // SRC_IN tints the FAB icon's visible pixels with the white color.
        createMagazineFab.drawable.setColorFilter(fabIconColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener(CreateMagazineClickAction(context))

        val personalZeroState = PersonalZeroState(context,
                { loginAction(context) },
                { appBarLayout.setExpanded(true) })

        likesView = SectionCoverView(context)
        // The !! throws if the drawable resource cannot be loaded.
        val likeZeroDrawable = ContextCompat.getDrawable(context, R.drawable.ic_like_profilezero)!!
        likeZeroDrawable.setColorFilter(ColorUtil.getColor(context, R.color.white))

        likesView.setZeroState(likeZeroDrawable,
                context.resources.getString(R.string.zero_state_like_items_title),
                context.resources.getString(R.string.zero_state_like_items_subtitle))

        // Reuses the user's likes section if present; otherwise it creates one titled with the
        // plural likes string, registers it with the user and disables picks on it.
        likesSection = FlipboardManager.instance.user.getSection(Section.LIKES_ID)
                ?: Section(Section.LIKES_ID, null, context.getString(R.string.profile_metric_likes_plural), null, null, false).also {
            FlipboardManager.instance.user.addSection(it)
            it.allowsPicks = false
        }
        likesView.setOnClickListener {
            // Navigation happens only once the toc item has a refersTo target, the same item used
            // as the likes cover.
            if (likesSection.tocItem?.refersTo != null) {
                NavigationHelper.openCuratorLikes(context, FlipboardManager.instance.user.uid, "profile")
            }
        }
        // Without a cover item this only requests a refresh, whose completion observeSectionCover
        // picks up later; with an item the cover is applied at once.
        refreshSection(likesSection, likesView, likesSection.tocItem?.refersTo)

        magazinesView = SectionCoverView(context)
        val addDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_profilezero)!!
        addDrawable.setColorFilter(ColorUtil.getColor(context, R.color.white))
        magazinesView.setZeroState(addDrawable,
                context.resources.getString(R.string.zero_state_create_magazine_message),
                null)

        FlipboardManager.instance.user.getAccount("flipboard")?.let {
            magazinesSection = Section(it)
            magazinesView.setOnClickListener {
                if (magazinesSection?.tocItem != null) {
                    NavigationHelper.openSection(context, magazinesSection!!, "profile")
                }
            }
            refreshSection(magazinesSection, magazinesView, magazinesSection?.tocItem)
        }

        // The add order fixes each child's position, which setContentPage addresses through
        // page.index, so reordering these calls changes which view each ContentPage shows.
        viewFlipper.addView(magazinesView)
        viewFlipper.addView(likesView)
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(personalZeroState.view)

        // force = true applies TOC's effects (FAB visibility, selected metric, displayed child)
        // even though contentPage already equals TOC; no usage event is sent because the page is
        // unchanged.
        setContentPage(ContentPage.TOC, true)
        // Acts only while the user is not logged in. A tap on the page already shown triggers a
        // secondary action: scrolling the grid to the top for magazines, or showing sign-in for
        // following.
        metricBar.setOnMetricClickListener { selectedMetric ->
            val manager = FlipboardManager.instance
            val user = manager.user
            if (!user.isLoggedIn) {
                if (selectedMetric == Metric.TYPE_MAGAZINE_COUNT) {
                    if (!showPage(ContentPage.MAGAZINES)) {
                        magazineGrid.recyclerView.smoothScrollToPosition(0)
                    }
                } else if (selectedMetric == Metric.TYPE_FOLLOWING) {
                    if (!showPage(ContentPage.TOC)) {
                        personalZeroState.showSignIn()
                    }
                } else if (selectedMetric == Metric.TYPE_ARTICLES) {
                    showPage(ContentPage.ARTICLES)
                } else if (selectedMetric == Metric.TYPE_FAVORITE) {
                    // The likes page opens only when the user has a uid.
                    user.uid?.let {
                        showPage(ContentPage.LIKES)
                    }
                }
            }
        }
        // Builds an activity id from the user's uid and passes it to fetchActivities with a
        // PostsCallback holding this view.
        val localSectionCreated = "flipboard-_posts_:m:" + FlipboardManager.instance.user.uid + "-0"
        FlipboardManager.instance.fetchActivities(listOf(localSectionCreated), PostsCallback(this))
        showConfirmEmailIfDue()
    }

    /**
     * With no item, asks SectionUpdater to refresh the section and leaves the view untouched; with
     * an item, sets it as the cover immediately. A null section with a null item does nothing.
     */
    private fun refreshSection(section: Section?, view: SectionCoverView, item: FeedItem?) {
        if (item == null) {
            if (section != null) {
                SectionUpdater.refreshSection(section, false, 28)
            }
        } else {
            applyCover(view, item)
        }
    }

    /**
     * Passes item == null to setStates, so the cover and the state flag always agree; a null item
     * sets the flag to true.
     */
    private fun applyCover(view: SectionCoverView, item: FeedItem?) {
        view.setCover(item)
        view.setStates(item == null)
    }

    /**
     * On each LoadCompleted update, recomputes the cover from the section's current tocItem
     * through itemFinder and applies it to the given view; other load states are ignored.
     */
    private fun observeSectionCover(section: Section, view: SectionCoverView, itemFinder: (FeedItem?) -> FeedItem?) {
        section.updates.asObservable()
                .bindToView(likesView)
                .observableOnIo()
                .subscribe({ state ->
                    if (state is Section.LoadState.LoadCompleted) {
                        applyCover(view, itemFinder.invoke(section.tocItem))
                    }
                })
    }

    /**
     * Magazines open directly; boards open as a new board-type section built from their remote id,
     * title and service. Any other item kind is ignored.
     */
    private inner class MagazineGridClickListener : MagazineGridPresenter.OnItemClickListener {
        override fun onItemClicked(magazineGridItem: MagazineGridPresenter.MagazineGridItem) {
            if (magazineGridItem is MagazineGridPresenter.MagazineItem) {
                NavigationHelper.openMagazine(getContext(), magazineGridItem.magazine, "profile")
            } else if (magazineGridItem is MagazineGridPresenter.BoardItem) {
                val board = magazineGridItem.board
                NavigationHelper.openNewSection(getContext(),
                        board.remoteid, Section.FEED_TYPE_BOARD, board.title,
                        board.service, null, "profile")
            }
        }
    }

    /**
     * Returns true when it switched or was forced, and false when page is already current and
     * force is false. A usage event is sent only on a real change. ARTICLES and LIKES expand the
     * header, request a refresh of their section and re-apply the cover from the current tocItem.
     * Other pages only update the FAB, the selected metric and the flipper.
     */
    private fun setContentPage(page: ContentPage, force: Boolean): Boolean {
        if (force || contentPage != page) {
            if (contentPage != page) {
                UsageEvent.create(page.usageType, UsageEvent.EventCategory.profile).submit()
            }
            contentPage = page
            // The create-magazine FAB is visible only on the MAGAZINES page.
            createMagazineFab.visibility = if (page == ContentPage.MAGAZINES) VISIBLE else GONE
            when (page) {
                ContentPage.ARTICLES -> {
                    appBarLayout.setExpanded(true)
                    magazinesSection?.let {
                        SectionUpdater.refreshSection(it, false, 28)
                    }
                    applyCover(magazinesView, magazinesSection?.tocItem)
                }
                ContentPage.LIKES -> {
                    appBarLayout.setExpanded(true)
                    SectionUpdater.refreshSection(likesSection, false, 28)
                    applyCover(likesView, likesSection.tocItem?.refersTo)
                }
                else -> {
                }
            }
            metricBar.setSelectedMetric(page.metricType)
            viewFlipper.displayedChild = page.index
            return true
        }
        return false
    }

    /**
     * Never forces, so a false result tells the caller the tapped page was already shown.
     */
    fun showPage(page: ContentPage) = setContentPage(page, false)

    /**
     * Does nothing for logged-in users. Otherwise it fetches all boards and keeps those with both
     * a non-empty boardId and remoteid. It then passes them, with the subscribed and contributed
     * magazines, to the grid. The magazine count becomes the sum of the three lists; for example,
     * 4 boards, 2 subscribed and 1 contributed give 7.
     */
    private fun loadBoards(navFrom: String?) {
        if (!FlipboardManager.instance.user.isLoggedIn) {
            FlapRequests.fetchAllBoards()
                    .applySchedulers()
                    .observableOnIo()
                    .doOnNext { boardsResponse ->
                        val magazineList = FlipboardManager.instance.user.subscribedMagazines
                        val contributedMagazines: List<Magazine> = FlipboardManager.instance.user.contributedMagazines
                        val boardList = boardsResponse.results.filter {
                            !it.boardId.isNullOrEmpty() && !it.remoteid.isNullOrEmpty()
                        }
                        magazineGrid.updateItems(magazineList, contributedMagazines, boardList)
                        navFrom?.let {
                            // When navFrom holds a remote id, the item with that id is removed
                            // from the grid after the update.
                            magazineGrid.removeItemByRemoteId(it)
                        }
                        metricBar.setMetricValue(Metric.TYPE_MAGAZINE_COUNT, boardList.size + magazineList.size + contributedMagazines.size)
                    }
                    .subscribe(DefaultSubscriber<BoardsResponse>())
        }
    }

    /**
     * The event subscriptions are bound to this view through bindToView. The account observer
     * added here is removed in onDetachedFromWindow, so each attach pairs with one detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FlipboardManager.instance.addAccountObserver(accountListener)
        FlipboardManager.instance.user.eventBus
                .ofTypes(SectionManager.AccountEvent.MAGAZINES_CHANGED,
                        SectionManager.AccountEvent.SECTIONS_CHANGED,
                        SectionManager.AccountEvent.METRICS_CHANGED)
                .bindToView(this)
                .observableOnIo()
                .doOnNext { event ->
                    if (event.type == SectionManager.AccountEvent.MAGAZINES_CHANGED) {
                        loadBoards(null)
                    } else if (event.type == SectionManager.AccountEvent.SECTIONS_CHANGED) {
                        metricBar.setMetricValue(Metric.TYPE_FOLLOWING,
                                FlipboardManager.instance.getSections().size)
                    } else if (event.type == SectionManager.AccountEvent.METRICS_CHANGED) {
                        // Both counts come from preferences and default to 0 when their keys are
                        // missing.
                        metricBar.setMetricValue(Metric.TYPE_FAVORITE, prefs.getInt("local_like_count", 0))
                        metricBar.setMetricValue(Metric.TYPE_ARTICLES, prefs.getInt("local_flip_count", 0))
                    }
                }
                .subscribe()
        MessageBus
                .favoritesUpdates
                .asObservable()
                .bindToView(this)
                .observableOnIo()
                .doOnNext { msg ->
                    msg?.let {
                        if (it is MessageBus.FavoritesUpdate.SectionRemoved) {
                            loadBoards(it.remoteId)
                        } else if (it is MessageBus.FavoritesUpdate.SectionAdded) {
                            loadBoards(it.remoteId)
                        }
                    }
                }
                .subscribe()
        // Likes use the toc item's refersTo as the cover and magazines use the toc item itself,
        // matching the calls to refreshSection in init.
        observeSectionCover(likesSection, likesView, { item -> item?.refersTo })
        magazinesSection?.let {
            observeSectionCover(it, magazinesView, { item -> item })
        }
    }

    override fun onDetachedFromWindow() {
        FlipboardManager.instance.removeAccountObserver(accountListener)
        super.onDetachedFromWindow()
    }

    /**
     * Bridges the manager's account events to this view. Only the account-updated and
     * account-created events act, and they post an AccountChangedRunnable to the view's message
     * queue instead of doing the work inside the callback.
     */
    inner class AccountChangeListener : DataObservable<FlipboardManager, FlipboardManager.AccountEvent, Any?> {
        /**
         * Exposes the enclosing view to whatever receives this listener, such as the posted
         * runnable.
         */
        val page: ProfilePageView get() = this@ProfilePageView

        override fun onChanged(manager: FlipboardManager, msg: FlipboardManager.AccountEvent, value: Any?) {
            if (msg == FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_UPDATED || msg == FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_CREATED) {
                post(AccountChangedRunnable(this))
            }
        }
    }

    companion object {
        /**
         * Submits a profile enter usage event tagged with the navFrom value the caller passes.
         */
        @JvmStatic fun submitEnterUsage(navFrom: String) {
            val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()
        }
    }
}
