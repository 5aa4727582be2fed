/*
 * Hosts the home carousel, a ViewPager driven by HomeCarouselAdapter, with a header view whose
 * buttons open settings, follow suggestions, notifications, search, the profile page and its TOC.
 * onCreate does one of two things: it hands first launches to another activity, or it restores a
 * recently saved section and presenter state, builds the adapter, wires the header and back
 * handling, and lets handleIntent pick a page. handleIntent reads the SECTION_TARGET extra that
 * createIntent writes from a NavigationTarget, so both sides must use the same constants. Sections
 * are opened only once MessageBus reports loaded sections, and onResume defers its work into the
 * adapter's pendingCallbacks until favorites are loaded. Onboarding can lock scrolling through
 * setScrollLocked, and addBoardFromTopic turns a topic into a board, storing a retry in
 * pendingAction when sign-in comes first.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.app.AnalyticsProvider
import flipboard.app.R
import flipboard.service.AppConfig
import flipboard.create_magazine.createdExtra
import flipboard.create_magazine.openedExtra
import flipboard.create_magazine.remoteIdExtra
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.AlertDialogHelper
import flipboard.gui.bindView
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.LoadingDialog2
import flipboard.gui.notifications.NotificationSubTabsFragment
import flipboard.gui.section.SectionPagerAdapter
import flipboard.io.MessageBus
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.HintStore
import flipboard.service.Section
import flipboard.service.SectionManager
import flipboard.service.ServiceException
import flipboard.toolbox.getStringExtraSafely
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.NotNullFilter
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils
import flipboard.util.NavigationHelper
import flipboard.util.OnboardingPrefs
import flipboard.util.FirstLaunch
import flipboard.util.bindToActivity
import flipboard.widget.FlipboardWidgetManager
import rx.Observable
import java.util.ArrayList

class HomeCarouselActivity : FlipboardActivity() {
    /**
     * Destinations a caller can pass to createIntent, each mapped there to one SECTION_TARGET
     * string; DefaultSectionTarget is a SectionTarget fixed to the cover stories id, and
     * PlainHeaderTarget maps to HEADER because it is a HeaderTarget.
     */
    sealed class NavigationTarget {
        open class SectionTarget(val sectionId: String) : NavigationTarget()
        class DefaultSectionTarget : SectionTarget(Section.COVER_STORIES_ID)
        class LastPageTarget : NavigationTarget()
        class NotificationsTarget : NavigationTarget()
        open class HeaderTarget : NavigationTarget()
        class PlainHeaderTarget : HeaderTarget()
    }

    val viewPager by bindView<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
    lateinit var homeCarouselPagerAdapter: HomeCarouselAdapter
    /**
     * Retry of board creation stored before account login; onBackDispatched runs it once and
     * clears it, and a non-OK result for request 1337 clears it without running it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * While true, the back handler no longer returns to cover stories, and scrollLastPageIfNeeded
     * is the only shown code that scrolls and then unlocks.
     */
    private var scrollLocked = false
    /**
     * Written on the IO thread inside addBoardFromTopic, before results move to the main thread.
     */
    internal var newlyAddedSection: NewlyAddedSection? = null
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        // Starts at -1 so the first selection is always handled, and a repeated report for the
        // same position is ignored.
        private var lastPosition = -1
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            if (lastPosition == position) {
                return
            }
            lastPosition = position
            getCurrentSection()?.let { section ->
                // List all page impressions
                AdUtils.track(UsageEvent.EventCategory.section, UsageEvent.EventAction.preview, section).submit()
            }
            // The enter event credits the source stored by the TOC or avatar click, or swipe_right
            // when the user swiped there; clearing it afterwards keeps a later swipe from being
            // credited to an old click.
            if (position == PROFILE_POSITION) {
                if (homeCarouselPagerAdapter.headerPage != null) {
                    ProfilePageView.submitEnterUsage(pendingSectionId
                            ?: "swipe_right")
                }
                pendingSectionId = null
            } else if (position == COVER_STORIES_POSITION) {
                showCoverStoriesHint()
            } else if (position == homeCarouselPagerAdapter.count - 1 && homeCarouselPagerAdapter.findPassionPage != null) {
                trackBoardCreationPageShown()
            }
        }
    }
    private val headerViewWrapper by bindView<View>(R.id.home_carousel_header_wrapper)
    val headerView by bindView<HomeCarouselHeaderView>(R.id.home_carousel_header)
    private val slidingTitleLayout by bindView<SlidingTitleLayout>(R.id.home_carousel_title_slider)
    /**
     * Makes the cover stories hint check in openCarouselSection run once per activity instance.
     */
    private var coverHintShown = false
    /**
     * Set by header clicks just before switching to the profile page, so onPageSelected can report
     * how the page was entered.
     */
    private var pendingSectionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First launches go elsewhere with this intent's extras copied over so any requested
        // target survives; returning before setContentView skips all setup below.
        if (FlipboardManager.isFirstLaunch) {
            startActivity(NavigationHelper.createFirstLaunchIntent(this).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtras(intent)
            })
            finish()
            return
        }
        val savedSectionId: String?
        val savedPresenterState: Pair<Int, Bundle>?
        if (savedInstanceState != null) {
            // Saved state is reused only if it is younger than MaxStateRestoreAgeSeconds,
            // converted to milliseconds; with a setting of 600, state saved 500000 ms ago is
            // restored and state saved 700000 ms ago is dropped.
            val lastOpenedTime = savedInstanceState.getLong("saved_section_id_timestamp")
            if (SystemClock.elapsedRealtime() - lastOpenedTime < ConfigSettingStore.getSetting().MaxStateRestoreAgeSeconds * 1000L) {
                savedSectionId = savedInstanceState.getString("saved_section_id")
                val bundle = savedInstanceState.getBundle("section_presenter")
                if (bundle != null) {
                    // The presenter bundle is kept together with the page index stored beside it
                    // in onSaveInstanceState; without a bundle neither is restored.
                    savedPresenterState = Pair(savedInstanceState.getInt("section_presenter_page"), bundle)
                } else {
                    savedPresenterState = null
                }
            } else {
                savedSectionId = null
                savedPresenterState = null
            }
        } else {
            savedSectionId = null
            savedPresenterState = null
        }

        setupWindow()
        setContentView(R.layout.home_carousel)

        // Tracks whether the header wrapper or the pager is drawn on top, so bringToFront runs
        // only when the state flips and not on every scroll callback.
        var headerPageShown = true;
        homeCarouselPagerAdapter = HomeCarouselAdapter(this, viewPager, headerView, slidingTitleLayout,
                { boardInfo ->
                    addBoardFromTopic(boardInfo)
                },
                { section, positionOffset ->
                    if (positionOffset == 1.0f && !headerPageShown) {
                        headerViewWrapper.bringToFront()
                        headerPageShown = true
                        prefetchSectionFeed(null)
                    } else if (positionOffset != 1.0f && headerPageShown) {
                        viewPager.bringToFront()
                        headerPageShown = false
                    }
                }).apply {
            // The restored presenter state reaches the adapter before the adapter is attached to
            // the pager.
            this.savedState = savedPresenterState
        }
        viewPager.adapter = homeCarouselPagerAdapter

        swipeBackEnabled = false
        headerView.setSettingsClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        headerView.setFindFriendsClickListener { NavigationHelper.openFollowSuggestions(this, FlipboardManager.user.uid, "profile") }
        headerView.setNotificationsClickListener { openNotifications() }
        headerView.setSearchClickListener { NavigationHelper.openSearch(this, null) }
        // pendingSectionId is set before the page changes so onPageSelected reports toc; the TOC
        // content is shown only if the header page exists.
        headerView.setTocClickListener {
            pendingSectionId = "toc"
            viewPager.currentItem = PROFILE_POSITION
            homeCarouselPagerAdapter.headerPage?.let {
                it.showPage(ContentPage.TOC)
            }
        }
        headerView.setProfileClickListener {
            pendingSectionId = "avatar"
            viewPager.currentItem = PROFILE_POSITION
        }
        headerView.setLogoClickListener {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_logo, UsageEvent.EventCategory.general)
            // The first matching case wins: on the last page this reports find_your_passion even
            // if that page were also the profile position, and any other page reports
            // home_carousel.
            val navFrom = when {
                homeCarouselPagerAdapter.isLastPosition(viewPager.currentItem) -> "find_your_passion"
                viewPager.currentItem == PROFILE_POSITION -> "profile"
                else -> "home_carousel"
            }
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()
            viewPager.currentItem = COVER_STORIES_POSITION
        }

        // The restored section id is only a fallback; handleIntent lets an explicit target in the
        // intent override it.
        handleIntent(intent, savedSectionId)
        FlipboardManager.setupRootView(contentView)
        // Order matters: an open bottom sheet is dismissed first, then an unlocked pager away from
        // cover stories returns there, and only otherwise is the press left unconsumed for default
        // handling.
        addBackPressedHandler(FlipboardActivity.BackPressedHandler {
            var backWasConsumed = true
            if (bottomSheetLayout.isSheetShowing()) {
                bottomSheetLayout.dismissSheet()
            } else if (!scrollLocked && viewPager.currentItem != COVER_STORIES_POSITION) {
                viewPager.currentItem = COVER_STORIES_POSITION
            } else {
                backWasConsumed = false
            }
            backWasConsumed
        })

        // Track launches coming from the widget
        if (intent.getStringExtraSafely("launch_from") == "widget") {
            FlipboardWidgetManager.trackWidgetTap(intent,
                    Section.COVER_STORIES_ID, null, null)
        }

        // Check if we need to perform a TOC update
        val user = FlipboardManager.user
        // The TOC is refreshed only when the user reports an update is due at the current
        // wall-clock time.
        if (user.isUpdateNeeded(System.currentTimeMillis())) {
            user.refresh(true)
        }
        // Both subscriptions are bound to this activity, so adapter updates from TOC changes and
        // favorites changes stop with its lifecycle.
        user.tocUpdates.events().bindToActivity(this).subscribe {
            homeCarouselPagerAdapter.onUserUpdated(user)
        }
        MessageBus.favoritesUpdatesFlow.events().bindToActivity(this).subscribe {
            homeCarouselPagerAdapter.setSections(it)
        }

        // State 1 overlays a full-screen splash page with its own back handler and logs the entry
        // to both usage tracking and Firebase with the user type; state 2 only locks scrolling.
        when (OnboardingPrefs.getOnboardingState()) {
            1 -> {
                val splashPageView = SplashPageView(this, MeetProfileWelcome(this))
                splashPageView.activity.addContentView(splashPageView.view,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                splashPageView.activity.addBackPressedHandler(splashPageView.backPressedHandler)
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.splash_page)
                        .set(UsageEvent.CommonEventData.method,
                                if (FlipboardManager.user.isAnonymous) UsageEvent.MethodEventData.anonymous_user
                                else UsageEvent.MethodEventData.existing_user)
                        .submit()
                AnalyticsProvider.firebaseAnalytics.logEvent("enter_splash_page",
                        Bundle().apply {
                            putString("user_type", if (FlipboardManager.user.isAnonymous) "anonymous_user" else "existing_user")
                        })
            }
            2 -> {
                setScrollLocked(true)
            }
        }

        // Refresh the favorites at most once every 15 minutes
        val now = SystemClock.elapsedRealtime()
        // The 900000 ms window is the 15 minutes named above, and lastCheck advances only when a
        // refresh actually starts.
        if (now - lastCheck > 900000L) {
            MessageBus.refreshFavorites().subscribe(ObserverAdapter())
            lastCheck = now
        }
        // The listener is attached only after handleIntent, so page changes it makes synchronously
        // do not reach onPageSelected; the hint check in openCarouselSection covers the first page
        // shown.
        viewPager.addOnPageChangeListener(pageChangeListener)
        if (AppConfig.DEBUG) {
            FlipboardManager.addDebugHook { }
        }
    }

    private fun openNotifications() {
        // The notifications sheet peeks at two thirds of the layout height, for example 1200 px
        // when the layout is 1800 px tall.
        bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2.0f / 3.0f)
        NotificationSubTabsFragment.newInstance(true).a(supportFragmentManager)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent, null)
    }

    /**
     * While onboarding state is 1 every target is ignored and no section is requested.
     * NOTIFICATIONS, HEADER and LAST_PAGE place the pager themselves and clear sectionId, SECTION
     * takes the id from the intent, and anything else keeps the restored id or falls back to cover
     * stories. openCarouselSection runs in every case, even with null, so the cover hint check
     * still happens.
     */
    private fun handleIntent(intent: Intent, savedSectionId: String?) {
        var sectionId = savedSectionId
        val target = intent.getStringExtraSafely(SECTION_TARGET)
        if (OnboardingPrefs.getOnboardingState() != 1) {
            when (target) {
                NOTIFICATIONS -> {
                    openNotifications()
                    sectionId = null
                }
                HEADER -> {
                    viewPager.setCurrentItem(PROFILE_POSITION, false)
                    // Posted so the header progress is applied after the current main-thread work
                    // finishes.
                    headerView.post {
                        HomeCarouselHeaderView.setCarouselProgress(headerView, -1.0f)
                    }
                    sectionId = null
                }
                SECTION -> {
                    sectionId = intent.getStringExtraSafely(SECTION_ID)
                }
                LAST_PAGE -> {
                    viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                    sectionId = null
                }
                else -> {
                    if (sectionId == null) {
                        sectionId = Section.COVER_STORIES_ID
                    }
                }
            }
        } else {
            sectionId = null
        }
        openCarouselSection(sectionId)
    }

    override fun onResume() {
        super.onResume()
        FlipboardManager.setActivity(this)

        // The work is deferred until favorites are loaded. With a flip view showing, the current
        // section is passed so the prefetch skips it. Without one, an impression is tracked and
        // null is passed, so the first section is prefetched.
        val adapter = homeCarouselPagerAdapter
        val scrollToPendingPage: () -> Unit = {
            var section: Section? = null
            if (homeCarouselPagerAdapter.currentFlipView != null) {
                section = homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem)
            }

            if (homeCarouselPagerAdapter.currentFlipView == null) {
                homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem)?.let { section ->
                    // List all page impressions
                    AdUtils.track(UsageEvent.EventCategory.section, UsageEvent.EventAction.preview, section).submit()
                }
            }
            prefetchSectionFeed(section)
        }

        if (adapter.favoritesLoaded) {
            // The adapter has already been initialized, so we can handle pending actions and trigger updates.
            scrollToPendingPage()
        } else {
            // The adapter isn't ready yet.  Queue additional actions to be called when it is.
            adapter.pendingCallbacks = adapter.pendingCallbacks + scrollToPendingPage
        }

    }

    // The home's menu: editing the home opens the favorites' reorder sheet (drag to reorder, remove).
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.home_edit_favorites, Menu.NONE, R.string.edit_home)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.home_edit_favorites) {
            return super.onOptionsItemSelected(item)
        }
        // getCurrentSection may return null on non-section pages, and the dialog receives it as
        // is.
        FavoritesReorderDialog(this, getCurrentSection(), UsageEvent.MethodEventData.overflow_menu).show()
        return true
    }

    override fun onBackDispatched() {
        super.onBackDispatched()
        // After a successful login from addBoardFromTopic, the next back dispatch retries board
        // creation once.
        pendingAction?.invoke()
        pendingAction = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // 1337 is the request code addBoardFromTopic passes to AccountLoginActivity; on
            // success the avatar is refreshed and the stored retry is kept.
            1337 -> {
                if (resultCode == RESULT_OK) {
                    headerView.updateAvatar(this)
                } else {
                    // The user canceled
                    pendingAction = null
                }
            }
            // The result carries a remote id and two flags. The created flag moves the pager to
            // the last page without animation and then smooth-scrolls to the new section's index.
            // The opened flag shows settings for the user's magazine with that remote id, if one
            // is found.
            1338 -> {
                if (resultCode == RESULT_OK) {
                    intent?.let { data ->

                        val remoteId = data.getStringExtra(remoteIdExtra)
                        val haveCreated = data.getBooleanExtra(createdExtra, false)
                        val showDescription = data.getBooleanExtra(openedExtra, false)

                        if (haveCreated) {
                            viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                            viewPager.smoothScrollTo(homeCarouselPagerAdapter.indexOfSection(remoteId!!))
                        }

                        if (showDescription) {
                            val magazine = FlipboardManager.user.magazines.firstOrNull { it.remoteid == remoteId }
                            if (magazine != null) {
                                MagazineDialogs.showMagazineSettings(this@HomeCarouselActivity, FlipboardManager.user.findOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL), magazine, UsageEvent.MethodEventData.unknown, "magazine_create")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        with(outState) {
            // The section id and timestamp are what onCreate checks against the restore age limit.
            putString("saved_section_id", getCurrentSection()?.remoteId)
            putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
            // Presenter state is saved only when the current page is a section page with a flip
            // view, together with its page index.
            if (homeCarouselPagerAdapter.currentFlipView != null) {
                (homeCarouselPagerAdapter.pages[homeCarouselPagerAdapter.currentPosition] as? CarouselPage.SectionCarouselPage)
                        ?.sectionView?.apply {
                    putBundle("section_presenter", saveState())
                    putInt("section_presenter_page", homeCarouselPagerAdapter.currentPosition)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String, target: NavigationTarget?): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java).apply {
                putExtra(NAV_FROM, navFrom)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // HeaderTarget is tested before SectionTarget, and SECTION_ID is written as a side
            // effect inside the SectionTarget branch before SECTION is returned.
            intent.putExtra(SECTION_TARGET, when (target) {
                is NavigationTarget.NotificationsTarget -> NOTIFICATIONS
                is NavigationTarget.HeaderTarget -> HEADER
                is NavigationTarget.LastPageTarget -> LAST_PAGE
                is NavigationTarget.SectionTarget -> {
                    intent.putExtra(SECTION_ID, target.sectionId)
                    SECTION
                }
                null -> null
            })

            return intent
        }

        @JvmStatic
        fun scrollLastPageIfNeeded(activity: HomeCarouselActivity) {
            // Scroll to the last page while scrolling is locked.
            if (activity.scrollLocked) {
                // Does nothing unless scrolling is locked; the lock is released in the callback
                // given to smoothScrollTo, not right after the call.
                activity.viewPager.smoothScrollTo(activity.homeCarouselPagerAdapter.count - 1, 0L) {
                    activity.setScrollLocked(false)
                }
            }
        }
    }

    // usage tracking
    override fun getSectionTrackingName(): String? {
        val position = viewPager.currentItem
        // Maps the current page's type to the name reported for usage tracking.
        return when (homeCarouselPagerAdapter.pages[position]) {
            is CarouselPage.ProfilePage -> "home_carousel_profile"
            is CarouselPage.FindPassion -> "home_carousel_board_creation"
            is CarouselPage.SectionCarouselPage -> "home_carousel_section"
        }
    }

    override fun getFeedItems(): List<FeedItem> {
        // Returns the items of the group currently shown in the flip view, assuming its adapter is
        // a SectionPagerAdapter; with no flip view or null items, an empty list is returned.
        val flipView = homeCarouselPagerAdapter.currentFlipView
        if (flipView != null) {
            val items = (flipView.adapter as SectionPagerAdapter).groups[flipView.currentItem].items
            if (items != null) {
                return items
            }
        }
        return ArrayList()
    }

    override fun getCurrentSection(): Section? = homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem)

    override fun onBackRequested() = onBackPressed()

    // Sets the scroll lock status for the viewpager.
    internal fun setScrollLocked(locked: Boolean) {
        // The header is disabled along with the pager, so header buttons cannot move the carousel
        // while it is locked.
        scrollLocked = locked
        headerView.isEnabled = !locked
        viewPager.setScrollEnabled(!locked)
    }

    fun addBoardFromTopic(boardTopicInfo: TopicInfo) {
        // Anonymous users get a prompt instead. Continue opens account creation (request 1337) and
        // stores a retry that runs on the next back dispatch, and Not now stores nothing.
        if (FlipboardManager.user.isAnonymous) {
            AdUtils.track(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = AlertDialogHelper.create(this,
                    R.string.create_account_prompt_title,
                    R.string.create_account_prompt_smart_magazines)
            dialog.setPositiveButton(R.string.continue_button) {
                pendingAction = { addBoardFromTopic(boardTopicInfo) }
                AccountLoginActivity.startForResult(this, false, false, "home_carousel", 1337)
            }
            dialog.setNegativeButton(R.string.not_now_button)
            dialog.show()
        } else if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
            // Custom boards skip creation here and open the magazine creation options instead.
            MagazineDialogs.showCreateMagazineOptions(this, true, "home_carousel")
        } else {
            // The loading dialog is dismissed in doOnTerminate, so both success and error close
            // it.
            val dialog = LoadingDialog2()
            dialog.setMessage(R.string.loading)
            dialog.show(this, "creating_board")
            // Topics create a board on the server, unwrap its section and refresh the user; other
            // entries are wrapped in a local Section built from the topic's own fields.
            val sectionObservable: Observable<Section> = if (boardTopicInfo.isTopic) {
                FlipboardManager.user.createBoard(boardTopicInfo.title, boardTopicInfo.remoteid, listOf(boardTopicInfo.remoteid))
                        .map { response -> response.section }
                        .doOnNext { FlipboardManager.user.refresh(true) }
                        .doOnError { it.printStackTrace() }
            } else {
                Observable.just(Section(boardTopicInfo.remoteid, Section.DEFAULT_FEED_TYPE, boardTopicInfo.title, boardTopicInfo.service, null, false))
            }
            sectionObservable.subscribeOnIo()
                    .map { section ->
                        newlyAddedSection = NewlyAddedSection(section.remoteId, boardTopicInfo.isTopic)
                        section
                    }
                    .observeOnMain()
                    .doOnTerminate { dialog.dismiss() }
                    .doOnError { e ->
                        if (e is ServiceException) {
                            openServiceList(this@HomeCarouselActivity, boardTopicInfo.title)
                        } else {
                            val errorDialog = AlertDialogFragment()
                            errorDialog.setTitle(R.string.compose_upload_failed_title)
                            errorDialog.setMessage(R.string.please_try_again_later)
                            errorDialog.show(this@HomeCarouselActivity, "error_creating_board")
                            e.printStackTrace()
                        }
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    // Prefetches the first section of the list unless it is the one passed in.
    private fun prefetchSectionFeed(section: Section?) {
        // Starting with the user's current sections lets this act at once. If those sections are
        // empty, or their first entry is the passed section, it waits for the next non-null loaded
        // list from MessageBus. first() ends the stream after a single prefetch; for example, with
        // sections A and B and A passed in, nothing is prefetched until a list that starts with
        // another section arrives.
        MessageBus.loadedSections().subscribeOnIo()
                .filter(NotNullFilter())
                .startWith(Observable.just(FlipboardManager.user.sections))
                .filter { sections -> sections.isNotEmpty() }
                .filter { sections -> sections[0] != section }
                .first()
                .doOnNext { sections -> sections[0].prefetch() }
                .subscribe(ObserverAdapter())
    }

    private fun openCarouselSection(sectionId: String? = null, onOpened: (() -> Unit)? = null) {
        // For each loaded-sections event while subscribed, the pager jumps without animation to
        // the section's index, a negative index leaves the page unchanged, and onOpened runs even
        // when nothing moved.
        MessageBus.loadedSections().subscribeOnIo().observeOnMain()
                .doOnNext {
                    if (sectionId != null) {
                        val index = homeCarouselPagerAdapter.indexOfSection(sectionId)
                        if (index >= 0) {
                            viewPager.setCurrentItem(index, false)
                        }
                    }
                    onOpened?.invoke()
                }
                .doOnError { it.printStackTrace() }
                .doOnUnsubscribe {
                    // The page listener may not fire for the initially shown page.
                    if (!coverHintShown) {
                        coverHintShown = true
                        if (viewPager.currentItem == COVER_STORIES_POSITION) {
                            showCoverStoriesHint()
                        }
                    }
                }
                .subscribe(SubscriberAdapter())
    }

    private fun showCoverStoriesHint() {
        // The hint is shown when the hint store holds this key, and showing it also tracks the
        // event with the signup method.
        if (HintStore.getInstance().contains("hint_home_carousel_cover_stories")) {
            val dialog = AlertDialogHelper.create(this, R.string.cover_stories_section_name, R.string.edu_cover_stories, false)
            dialog.setPositiveButton(R.string.hint_flip_directions_dismiss) { }
            dialog.show()
            AdUtils.track(UsageEvent.EventDataType.this_is_cover_stories, FirstLaunch.getSignupMethod())
        }

    }

    /**
     * Id of a board just added from addBoardFromTopic and whether it came from a topic.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)
}
