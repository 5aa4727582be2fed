package flipboard.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.FlipboardApplication
import flipboard.gcm.GcmPushServiceManager
import flipboard.io.NetworkManager
import flipboard.json.JsonParser
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.model.ConfigSection
import flipboard.io.MessageBus
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.service.audio.AudioPlayer
import flipboard.toolbox.ActivityEvents
import flipboard.toolbox.ObservableSource
import flipboard.util.Consumer
import flipboard.model.UserInfo
import flipboard.toolbox.DataObservable
import flipboard.util.Log2
import rx.subjects.PublishSubject
import java.io.File
import java.util.Timer
import java.util.UUID
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import rx.schedulers.Schedulers
import java.util.function.Supplier

/**
 * The app's central service: the Flap API client (see [FlapApi]) with the app-wide state that
 * the rest of the code reaches through it (preferences, device ids, the current user, the
 * watched config files, threads and typefaces). Created once, with the application context,
 * the first time the app touches it during FlipboardApplication.onCreate.
 */
object FlipboardManager : FlapApi(FlipboardApplication.instance) {
    @JvmField
    val instance: FlipboardManager = this

    /** The first-launch intent's extra that asks it to offer a pending contributor invite (FirstLaunch reads it). */
    const val extraShowInviteDialogKey = "extra_show_invite_dialog"

    @JvmField
    val log: Log2 = FlapApi.log

    const val fromBriefingKey = "from_briefing"
    const val campaignKey = "referring_campaign"
    private const val BUNDLE_IDENTIFIER_KEY = "bundle_identifier"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val timer by lazy { Timer("flipboard-shared", true) }

    /** The watched files (config files and remote urls) by source, see [getService]. */
    @JvmField
    val services = HashMap<String, WatchedFile>()

    /** The server's overrides of the app's strings for the current locale (dynamicStrings.json). */
    @Volatile
    var stringOverrides: Map<String, String>? = null

    /** Asks for every watched file to be fetched again, when the network is available (SyncOnConnectAction). */
    val pendingQueue: PublishSubject<Any> = PublishSubject.create()

    /** The searches that trendingSearches.json suggests. */
    @Volatile
    var trendingSearches: List<String> = emptyList()
        private set

    enum class RecommendationState { NOT_LOADED, LOADED }

    /** The profile sections of the content guide by folder title (ContentGuideCallback), also the lock of the two below. */
    private val recommendations = HashMap<String, List<ConfigSection>>()
    private var recommendationsState = RecommendationState.NOT_LOADED
    private val recommendationsWaiting = ArrayList<(Map<String, List<ConfigSection>>) -> Unit>()

    /** Where downloaded config files are kept. */
    @JvmField
    val lazyUserSync: Supplier<File> = Supplier { File(AppInfo.app.filesDir, "static").apply { mkdirs() } }

    @JvmStatic
    val crashInfo = CrashInfo()

    /** While set, taps on links in text are ignored. */
    @JvmStatic
    var isClickBlocked = false

    /** [isClickBlocked] under the name the contents tiles ask it by. */
    @JvmStatic
    fun isTouchDisabled(): Boolean = isClickBlocked

    /** While a fling of pages is under way (the flipping views set it), a long press starts no drag. */
    @JvmStatic
    var isCurrentTouchFlinging = false

    @JvmStatic
    val preferences: SharedPreferences
        get() = GlobalPrefs.getGlobalSharedPrefs()

    @JvmStatic
    val udid: String
        get() = storedId("udid")

    @JvmStatic
    val tuuid: String
        get() = storedId("tuuid")

    /** Until a user has signed in or finished the first-launch flow, this is the first launch. */
    @JvmStatic
    val isFirstLaunch: Boolean
        get() = !preferences.getBoolean("first_launch_done", false)

    /**
     * The current user: the one whose uid is stored (UserIdProvider), user "0" before a login.
     * Set at start, below.
     */
    lateinit var user: User
        private set

    var currentEdition: ConfigEdition? = null

    val appMode: String
        get() = preferences.getString("pref_app_mode", "2")!!

    /** The build flavour the app was installed as, or the one recorded from the install referrer. */
    val bundleIdentifier: String
        get() = getBundleFormat() ?: preferences.getString(AppInfo.INSTALLED_VERSION_KEY, "store")!!

    @JvmStatic
    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    /** Whether system fonts stand in for the bundled ones (SystemFontCheck); config.json can change it. */
    @Volatile
    var useSystemFont: Boolean = SystemFontCheck()
        private set

    @JvmStatic
    val normalTypeface: Typeface by lazy(NormalFontProvider)

    /** The app's typeface by its name in layouts ("normal", "medium", "bold", "semibold", "light", "black", "serif"). */
    @JvmStatic
    fun getTypefaceByName(name: String?): Typeface = when (name) {
        "medium" -> mediumTypeface
        "bold" -> boldTypeface
        "semibold" -> semiBoldTypeface
        "light" -> lightTypeface
        "black" -> blackTypeface
        "serif" -> serifTypeface
        else -> normalTypeface
    }

    /** The app's typeface for a font type ("serif", else sans) and weight (a name as [getTypefaceByName] takes). */
    fun getTypefaceByWeightAndType(weight: String?, type: String?): Typeface =
            if (type == "serif") (if (weight == "bold") boldSerifTypeface else serifTypeface) else getTypefaceByName(weight)

    @JvmStatic
    val mediumTypeface: Typeface by lazy(MediumFontProvider)

    @JvmStatic
    val boldTypeface: Typeface by lazy(BoldFontProvider)

    @JvmStatic
    val semiBoldTypeface: Typeface by lazy(SemiBoldTypefaceProvider)

    val lightTypeface: Typeface by lazy(LightFontProvider)

    val blackTypeface: Typeface by lazy(BlackTypefaceProvider)

    val serifTypeface: Typeface by lazy(SerifFontProvider)

    @JvmStatic
    val boldSerifTypeface: Typeface by lazy(SerifTypefaceProvider)

    private val mediumCondensed: Typeface by lazy(SemiCondensedFontProvider)

    @JvmStatic
    fun getLog(): Log2 = log

    @JvmStatic
    val appContext: Context
        get() = AppInfo.app

    /** The current user's sections. */
    fun getSections(): List<Section> = user.sections

    /** Starts downloading the items' images into the image cache, so their pages show them sooner. */
    fun prefetchItems(items: List<FeedItem>) {
        flipboard.util.ImageManager.with(AppInfo.app) // makes the app's image loader the shared one (before any other use of it)
        for (item in items) {
            val url = item.image?.largestAvailableUrl ?: continue
            com.squareup.picasso.Picasso.get().load(url).fetch()
        }
    }

    /**
     * Adds the service account that a service login returned to the current user's accounts.
     */
    fun linkService(service: String, userInfo: UserInfo, navFrom: String, callback: Callback<UserInfo>) {
        val info = userInfo.userInfo ?: userInfo
        if (!info.success || info.myServices == null) {
            callback.onError(info.errormessage ?: "could not link $service")
            return
        }
        user.updateServices(info.myServices, info.myReadLaterServices)
        callback.onSuccess(info)
    }

    private fun storedId(key: String): String {
        synchronized(this) {
            var id = preferences.getString(key, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                preferences.edit().putString(key, id).apply()
            }
            return id
        }
    }

    fun getBundleFormat(): String? = preferences.getString(BUNDLE_IDENTIFIER_KEY, null)

    /** Where the app can be had now: its page in the app store. */
    fun getNowUrl(): String = "https://play.google.com/store/apps/details?id=" + AppInfo.app.packageName

    /** The tuuid another source (a partner app) gave becomes this install's; null or empty keeps the one held. */
    fun setTuuidFromSource(source: String, tuuid: String?) {
        if (!tuuid.isNullOrEmpty()) {
            log.info("tuuid from %s", source)
            preferences.edit().putString("tuuid", tuuid).apply()
        }
    }

    /** The udid another source gave becomes this install's; null or empty keeps the one held. */
    fun setUdidFromSource(source: String, udid: String?) {
        if (!udid.isNullOrEmpty()) {
            log.info("udid from %s", source)
            preferences.edit().putString("udid", udid).apply()
        }
    }

    /** The first launch is over (the user has sections, or signed in). */
    @JvmStatic
    fun clearFirstLaunch() {
        preferences.edit().putBoolean("first_launch_done", true).apply()
    }

    /** The categories picked on the first-launch screen; the user's first sections are made from them. */
    @JvmStatic
    val firstRunSections: MutableSet<flipboard.model.FirstRunSection> = java.util.LinkedHashSet()

    /** An account signed in to before the first-launch flow ended, whose sections are still to be made. */
    var pendingAccount: Account? = null

    /** The user's accounts that what the user writes can be posted to: all but the read-later ones. */
    fun getComposableAccounts(): List<Account> = user.accounts.filter { !it.meta.isReadLaterService }

    /** Whether a finger is on a flipping view now: taps then are not taken as clicks. */
    var isTouchActive = false

    /** The touch going on now, as the last [flipboard.util.TouchTracker] made recorded it. */
    var currentTouch: flipboard.util.TouchTracker? = null

    /** Whether a metering roadblock covers the page: taps on an ad's hot spots are then ignored. */
    var isRoadblockActive = false

    /** Whether the first sections must be built when the first-launch picks are done. */
    @JvmStatic
    var isNeedsRefresh = false
        private set

    @JvmStatic
    fun clearNeedsRefresh() {
        isNeedsRefresh = false
    }

    /** Forgets what an earlier first-launch run picked. */
    fun resetFirstRunState() {
        firstRunSections.clear()
        pendingAccount = null
    }

    /** The settings of config.json (read from its cached copy when not yet loaded). */
    fun fetchConfig(): flipboard.model.ConfigSetting = ConfigSettingStore.getSetting()

    @JvmStatic
    fun clearBundleIdentifier() {
        preferences.edit().remove(BUNDLE_IDENTIFIER_KEY).apply()
    }

    /** The server's text for the key in the current locale, else the key itself. */
    fun translateString(key: String?): String? = stringOverrides?.get(key) ?: key

    fun applyStringOverrides(overrides: Map<String, String>?) {
        stringOverrides = overrides
    }

    /** The language key that the server's files use for a locale ("zh-Hant", "zh-Hans" or the language). */
    fun getLocaleKey(language: String, locale: String): String = FlapApi.mapLocale(language, locale)

    fun getServices(): Map<String, WatchedFile> = services

    fun setPendingSectionIds(searches: List<String>) {
        trendingSearches = searches
    }

    @JvmStatic
    fun getRecommendationsCache(): MutableMap<String, List<ConfigSection>> = recommendations

    @JvmStatic
    fun setRecommendationState(state: RecommendationState) {
        recommendationsState = state
    }

    /** The callback gets the recommendations (profile sections by folder title) once the content guide has loaded them. */
    fun loadRecommendations(callback: (Map<String, List<ConfigSection>>) -> Unit) {
        synchronized(recommendations) {
            if (recommendationsState == RecommendationState.LOADED) callback(recommendations) else recommendationsWaiting.add(callback)
        }
    }

    @JvmStatic
    fun getRecommendationCallbacks(): MutableList<(Map<String, List<ConfigSection>>) -> Unit> = recommendationsWaiting

    @JvmStatic
    fun isUseSystemFont(): Boolean = useSystemFont

    @JvmStatic
    fun getMediumCondensedTypeface(): Typeface = mediumCondensed

    /** A font bundled in the app's assets, such as "fonts/FaktFlipboard-Normal.otf". */
    @JvmStatic
    fun loadTypeface(path: String): Typeface = Typeface.createFromAsset(AppInfo.app.assets, path)

    /** config.json changed: what is taken from it here is read again. */
    fun onConfigSettingUpdated() {
        useSystemFont = SystemFontCheck()
    }

    /** Writes the user's pending changes, off the main thread. */
    fun syncUser(user: SectionManager) {
        observableOnIo(Runnable { user.sync() })
    }

    /**
     * Hands the file's data to the listener now when there is some, and again on each change, and
     * fetches the file when it is missing or stale.
     */
    fun openService(name: String, listener: WatchedFile.WatchedFileListener): WatchedFile = loadWatchedFile(name, listener)

    fun loadWatchedFile(name: String, listener: WatchedFile.WatchedFileListener): WatchedFile {
        val file = getService(name)
        file.addListener(listener)
        file.fetchRemote(false)
        return file
    }

    /** Loads apiClients.json (the clients the server gives API tokens to) and hands it to the callback once. */
    fun fetchApiClients(callback: Callback<Map<*, *>>?) {
        loadWatchedFile("apiClients.json", object : WatchedFile.WatchedFileListener {
            override fun onData(source: String, data: ByteArray, forceNotification: Boolean) {
                getService(source).removeListener(this)
                val clients = JsonParser.fromBytes(data, Map::class.java)
                if (clients != null) callback?.onSuccess(clients) else callback?.onError("unreadable $source")
            }

            override fun onError2(message: String) {
                getService("apiClients.json").removeListener(this)
                callback?.onError(message)
            }

            override fun onServiceDown(message: String) {
                getService("apiClients.json").removeListener(this)
                callback?.onError(message)
            }
        })
    }

    /** Fetches every watched file again; the server answers 304 for the copies that are current. */
    fun refreshAllServices() {
        for (file in synchronized(services) { services.values.toList() }) {
            file.refresh()
        }
    }

    fun getAccessToken(): String? = preferences.getString("access_token", null)

    fun getRefreshToken(): String? = preferences.getString("refresh_token", null)

    /**
     * Asks the server for API tokens for the current user, for the client that apiClients.json
     * lists first; AccessTokenCallback stores them before the callback hears of them.
     */
    fun requestApiToken(callback: Callback<Map<*, *>>?) {
        val clients = getService("apiClients.json").readLocalBytes()?.let { JsonParser.fromBytes(it, Map::class.java) }
        val clientId = (clients?.get("clients") as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("client_id") as? String }?.firstOrNull(NotBlankFilter)
        if (clientId == null) {
            callback?.onError("no API client in apiClients.json")
            return
        }
        val tokens = AccessTokenCallback(callback)
        getApiToken(user, clientId, object : Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = tokens.onSuccess(result)

            override fun onError(errorMessage: String) = tokens.onError(errorMessage)
        })
    }

    @JvmStatic
    fun setAccessToken(token: String?) {
        preferences.edit().putString("access_token", token).apply()
    }

    @JvmStatic
    fun setRefreshToken(token: String?) {
        preferences.edit().putString("refresh_token", token).apply()
    }

    /** The app's API tokens stand for the user now: the user's Flipboard account keeps none of its own. */
    fun clearUserTokens() {
        val account = user.getAccount("flipboard") ?: return
        if (account.meta.accessToken != null || account.meta.refreshToken != null) {
            account.meta.accessToken = null
            account.meta.refreshToken = null
            account.notifyMetaModified()
        }
    }

    /**
     * Logs in with a username and password (FlapApi's LoginRequest). LoginRequestCallback makes
     * the user that the server answers with the app's user; the listener hears SUCCEEDED once its
     * sync ends, or FAILED with the message to show.
     */
    fun login(username: String, password: String, listener: DataObservable<FlipboardManager, LoginStatus, String?>) {
        login(username, password, false, LoginRequestCallback(listener))
    }

    /**
     * The app's user becomes this one (a login): its id is stored, its account events are passed
     * on, and once the app's main thread is free the account observers hear RESET_SECTIONS, its
     * tables sync in the background (SessionRunnable)
     * and the API token chain runs (apiClients.json, ApiClientIdCallback, AccessTokenCallback).
     */
    fun switchUser(newUser: User) {
        pushServiceManager.switchFromUser(user)
        user.removeObserver(AccountEventListener)
        user = newUser
        newUser.addObserver(AccountEventListener)
        preferences.edit().putString("uid", newUser.uid).apply()
        postToMainThread(Runnable {
            accountObservable.notifyObservers(AccountEvent.RESET_SECTIONS, newUser)
            observableOnIo(SessionRunnable(newUser))
            fetchApiClients(ApiClientIdCallback(null))
            pushServiceManager.switchToUser(newUser)
        })
    }

    /**
     * Brings the user's tables in line with the server: the user state, which lists the user's
     * sections, is fetched and stored, then the user syncs; its observers hear SYNC_SUCCEEDED, or
     * SYNC_FAILED when the state could not be had.
     */
    fun syncUserTables(user: SectionManager) {
        try {
            (user as? User)?.syncState()
        } catch (e: RuntimeException) {
            log.warning("user state sync failed: %s", e)
            user.notifyObservers(SectionManager.AccountEvent.SYNC_FAILED, e)
            return
        }
        user.sync()
    }

    /**
     * Signs the current user out: the user's stored rows (UserRowsDeleter), tokens and favorites
     * go, the app's user is user "0" again (the account observers hear RESET_SECTIONS, the home
     * the emptied favorites with the new user's cover stories), and Smart Lock's automatic sign-in
     * is off.
     */
    fun logOut(activity: FlipboardActivity?) {
        preferences.edit().remove("uid").remove("access_token").remove("refresh_token").apply()
        val oldUser = user
        pushServiceManager.switchFromUser(oldUser)
        oldUser.removeObserver(AccountEventListener)
        if (oldUser.hasUserId()) {
            oldUser.deleteStoredRows()
        }
        MessageBus.clearFavorites()
        user = UserIdProvider()
        user.addObserver(AccountEventListener)
        accountObservable.notifyObservers(AccountEvent.RESET_SECTIONS, user)
        MessageBus.refreshFavorites().subscribe(flipboard.toolbox.events.DefaultSubscriber())
        // Smart Lock no longer hands the sign-in screen this user's credential without the user's pick.
        com.google.android.gms.auth.api.a_2.i.disableAutoSignIn(com.google.android.gms.common.api.c_2.a_2(appContext).a(com.google.android.gms.auth.api.a_2.e).b())
        activity?.finish()
    }

    /** Signs the user out of the service: its account leaves the user's accounts, and the server drops it. */
    fun unlinkService(service: String) {
        val account = user.getAccount(service) ?: return
        user.storeAccounts(user.accounts.filter { it !== account })
        user.notifyObservers(SectionManager.AccountEvent.REMOVED_ACCOUNT, account)
        removeService(user, service)
    }

    /**
     * Asks the server for the user's info: the services and magazines it lists become the user's
     * (UserInfoCallback), and the observer hears how it went.
     */
    fun refreshUserInfo(observer: DataObservable<FlipboardManager, ResultStatus, String?>) {
        val callback = UserInfoCallback(observer)
        FlapRequests.client.userInfo().subscribeOn(Schedulers.io()).subscribe({ info ->
            if (info.success) {
                callback.onSuccess(info.userInfo ?: info)
            } else {
                callback.onFailure(info.errorcode, info.loginDetails?.error ?: -1, info.errormessage ?: "")
            }
        }, { callback.onError(it.toString()) })
    }

    /**
     * Adds the items to the ones shown and not yet marked read, and sends those (once a batch
     * sent before has been answered) as read in the section; MarkReadCallback takes the answered
     * ones off and sends what is left.
     */
    fun markRead(section: Section, items: Collection<FeedItem>?) {
        items?.forEach { item -> item.id?.let { unreadItems[it] = item } }
        if (!markingAsRead.compareAndSet(false, true)) {
            return
        }
        val batch = synchronized(unreadItems) { ArrayList(unreadItems.values) }
        if (batch.isEmpty()) {
            markingAsRead.set(false)
            return
        }
        val callback = MarkReadCallback(batch, section)
        markItemsRead(user, section.remoteId, section.service, batch, object : Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = callback.onSuccess(result)

            override fun onError(errorMessage: String) = callback.onError(errorMessage)
        })
    }

    /** Asks for the commentary of the items (by their activity ids, blank ones left out) for the user; the callback merges it in. */
    fun fetchCommentary(user: SectionManager, items: ArrayList<FeedItem>, callback: CommentaryCallback) {
        getCommentary(user, items.mapNotNull { it.itemActivityId }.filter(NotBlankFilter), callback)
    }

    /** Fetches the social activity of the items with these ids (ActivityLoader); done hears the result, or null. */
    fun fetchActivities(ids: List<String>, done: Consumer<CommentaryResult?>) {
        activityLoader.loadActivity(ids, object : CommentaryCallback {
            override fun onSuccess(result: CommentaryResult?) = done.accept(result)

            override fun onError(errorMessage: String) = done.accept(null)
        })
    }

    /**
     * The sections of these activity ids (a profile's posts, "flipboard-_posts_:m:<uid>-0"), each with
     * the follower count of its user's magazines that its profile metrics give.
     */
    fun fetchActivities(ids: List<String>, callback: FlapApi.Callback<Any>) {
        fetchActivities(ids, Consumer<CommentaryResult?> { result ->
            if (result == null) {
                callback.onError("no activity")
            } else {
                callback.onSuccess(result.items.orEmpty().map { item ->
                    Section(item.id, null, null, "flipboard", null, false).apply {
                        magazineFollowerCount = item.profileMetrics?.firstOrNull { it.type == flipboard.model.Metric.TYPE_FOLLOWERS }?.raw ?: 0
                    }
                })
            }
        })
    }

    @JvmStatic
    fun scheduleObservable(delayMillis: Long, runnable: Runnable) {
        rx.Observable.timer(delayMillis, TimeUnit.MILLISECONDS).subscribe({ runnable.run() }, { log.error(it) })
    }

    @JvmStatic
    fun getUnreadItems(): MutableMap<String, FeedItem> = unreadItems

    @JvmStatic
    fun getMarkingAsRead(): AtomicBoolean = markingAsRead

    /** The config services of the services that the user has an account for. */
    @JvmStatic
    fun getAvailableConfigServices(): List<ConfigService> =
            ConfigServiceRegistry.getServicesById().values.filter { user.isLoggedInToService(it.id) }

    @JvmStatic
    fun getPendingActivityName(): String? = pendingActivityName

    /** Names where the app was entered from (a notification, a link) for the next app-enter usage event. */
    @JvmStatic
    fun setPendingActivityName(name: String?) {
        pendingActivityName = name
    }

    /** Asks for the sections to be loaded again (the advertising id could not be had). */
    @JvmStatic
    fun flagSectionsReload() {
        needsSectionsReload = true
    }

    /**
     * Some time after the app went to the background (RefreshAction): if it is still there, the
     * network work pauses until it comes back.
     */
    fun onAppBackgrounded() {
        if (!ActivityEvents.isAppInForeground()) {
            NetworkManager.setRestricted()
        }
    }

    @JvmStatic
    fun getService(name: String): WatchedFile = synchronized(services) { services.getOrPut(name) { WatchedFile(name) } }

    @JvmStatic
    fun isStaticFile(source: String): Boolean = !source.startsWith("http")

    /** Static files are fetched again at most once an hour. */
    @JvmStatic
    fun getRefetchDuration(): Long = 3600000L

    @JvmStatic
    fun getSharedTimer(): Timer = timer

    @JvmStatic
    fun hasConfigService(remoteId: String?): Boolean = ConfigServiceRegistry.getServicesById().containsKey(remoteId)

    @JvmStatic
    fun ignoreString(s: String) {
    }

    /** "4.0.15" becomes 4000015: each dotted part weighs a thousand times the next. */
    @JvmStatic
    fun parseVersion(version: String?): Long {
        var value = 0L
        version?.split('.')?.take(3)?.forEachIndexed { i, part ->
            val n = part.takeWhile { it.isDigit() }.toLongOrNull() ?: 0L
            value += n * when (i) { 0 -> 1000000L; 1 -> 1000L; else -> 1L }
        }
        return value
    }

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        if (isMainThread) runnable.run() else mainHandler.post(runnable)
    }

    @JvmStatic
    fun postToMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /** Closes every screen of the app (after a share back to Messenger, which then shows again). */
    @JvmStatic
    fun sendQuitBroadcast() {
        runOnMainThread(Runnable { FlipboardActivity.forEachActivity(FlipboardActivity::class.java) { it.finish() } })
    }

    @JvmStatic
    fun postDelayed2(delay: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delay)
    }

    @JvmStatic
    fun postDelayed3(runnable: Runnable, delay: Long) {
        mainHandler.postDelayed(runnable, delay)
    }

    /** Runs the work on the IO threads. */
    fun runOnIoThread(runnable: Runnable) = observableOnIo(runnable)

    @JvmStatic
    fun runInBackground(runnable: Runnable) = observableOnIo(runnable)

    /** Hears the device's connectivity changes with the receiver (a screen's network observer). */
    fun registerReceiver(receiver: android.content.BroadcastReceiver) {
        appContext.registerReceiver(receiver, IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * The service answered that the user's sign-in expired: the screen asks whether to sign in
     * again (ReloginDialogCallback), and the rating prompt waits while it asks.
     */
    fun showReloginDialog(activity: FlipboardActivity, service: String) {
        runOnMainThread(Runnable {
            val name = getConfigService(service)?.getName() ?: service
            val dialog = flipboard.gui.dialog.AlertDialogFragment()
            dialog.title = activity.getString(flipboard.app.R.string.relogin_title_format, name)
            dialog.message = activity.getString(flipboard.app.R.string.relogin_message_format, name)
            dialog.setPositiveButton(flipboard.app.R.string.login_button)
            dialog.setNegativeButton(flipboard.app.R.string.cancel_button)
            dialog.listener = ReloginDialogCallback(service, activity)
            suppressRateDialog = true
            dialog.show(activity, "relogin")
        })
    }

    /** Set while the dialog asking to sign in to a service again is up: the rating prompt waits. */
    var suppressRateDialog = false

    fun clearSuppressRateDialog() {
        suppressRateDialog = false
    }

    /** Signing out of accounts is off on a restricted profile of the device, which may not change accounts. */
    @JvmStatic
    fun isSignOutDisabled(): Boolean = user.isRestricted

    private var lastClickTime = Long.MIN_VALUE / 2

    /** True for a second tap within half a second of the last one taken (a double tap), which is ignored. */
    @JvmStatic
    fun shouldIgnoreClick(): Boolean {
        val now = android.os.SystemClock.elapsedRealtime()
        if (now - lastClickTime < 500) {
            return true
        }
        lastClickTime = now
        return false
    }

    /** A URL the config gives: a path on the app's server (from server_baseurl) becomes a whole URL. */
    fun resolveUrl(url: String): String = if (url.contains("://")) url else baseUrl.trimEnd('/') + "/" + url.trimStart('/')

    /**
     * Asks a happy user once per launch whether they like the app (see [flipboard.util.RateMeHelper]);
     * the answer is kept, so that they are not asked again.
     */
    fun showUpdateOrRatingPrompt(activity: android.app.Activity) {
        if (suppressRateDialog || !flipboard.util.RateMeHelper.shouldShow()) {
            return
        }
        preferences.edit().putInt(flipboard.util.RateMeHelper.launchCountKey, AppInfo.getLaunchCount()).apply()
        flipboard.gui.AlertDialogHelper.create(activity, flipboard.app.R.string.rate_app_title, flipboard.app.R.string.rate_app_message)
                .setPositiveButton(flipboard.app.R.string.rate_app_yes) { preferences.edit().putString(flipboard.util.HappyUserPrefs.RATE_STATE, flipboard.util.HappyUserPrefs.STATE_YES).apply() }
                .setNegativeButton(flipboard.app.R.string.rate_app_no) { preferences.edit().putString(flipboard.util.HappyUserPrefs.RATE_STATE, flipboard.util.HappyUserPrefs.STATE_NO).apply() }
                .show()
    }

    /** Runs the work on the io scheduler. */
    @JvmStatic
    fun observableOnIo(runnable: Runnable) {
        rx.Observable.fromCallable { runnable.run() }.subscribeOn(rx.schedulers.Schedulers.io()).subscribe({}, { log.error(it) })
    }

    // ---- the user, accounts and app lifecycle

    enum class AccountEvent { SECTIONS_CHANGED, RESET_SECTIONS, ADD_ACCOUNT, REMOVE_ACCOUNT, FLIPBOARD_ACCOUNT_LOGGED_IN, FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_UPDATED }

    enum class LoginStatus { SUCCEEDED, FAILED }

    /** How the home opens: the carousel of favorites, or the contents screen (TOC), as the "home_mode" setting says. */
    enum class HomeMode { HOME_CAROUSEL, TOC }

    val homeMode: HomeMode
        get() = if (preferences.getString("home_mode", null) == HomeMode.TOC.name) HomeMode.TOC else HomeMode.HOME_CAROUSEL

    enum class ResultStatus { SUCCEEDED, FAILED, FAILED_WITH_MESSAGE }

    private val accountObservable = ObservableSource.Notifier<FlipboardManager, AccountEvent, Any?>(this)

    /** Where the app's account events (AccountEvent, with their data) are sent to their observers. */
    @JvmStatic
    fun getAccountObservable(): ObservableSource.Notifier<FlipboardManager, AccountEvent, Any?> = accountObservable

    @JvmStatic
    fun addAccountObserver(observer: DataObservable<FlipboardManager, AccountEvent, Any?>) = accountObservable.addObserver(observer)

    @JvmStatic
    fun removeAccountObserver(observer: DataObservable<FlipboardManager, AccountEvent, Any?>) = accountObservable.removeObserver(observer)

    /** Tells the account observers that the user's account changed. */
    fun notifyAccountUpdated() = accountObservable.notifyObservers(AccountEvent.FLIPBOARD_ACCOUNT_UPDATED, user)

    // ---- the content guide

    /** The content guide's rows, made on first use ([HelperFactory]). */
    @JvmStatic
    val activityFetcher2: ConfigSectionConverter by lazy(HelperFactory)

    /** The guide's drill-down state, kept by one guide screen for the next (ContentGuideActivity). */
    @JvmStatic
    var savedBundle: android.os.Bundle? = null

    /** The rows of the list that [savedBundle] was saved from. */
    @JvmStatic
    var contentDrawerItems: List<flipboard.model.ContentDrawerListItem>? = null

    /** The client that makes the Flap requests: this. */
    fun asService(): FlapApi = this

    /** Makes the edition of the stored content_guide_locale, else the first one, the current edition. */
    fun selectEdition(editions: List<ConfigEdition>?) {
        val locale = preferences.getString("content_guide_locale", null)
        currentEdition = editions?.firstOrNull { it.locale == locale } ?: editions?.firstOrNull()
    }

    @JvmStatic
    fun getConfigService(id: String?): ConfigService? = ConfigServiceRegistry.getServicesById()[id]

    /** A restricted profile of the device may not add accounts or change settings. */
    @JvmStatic
    fun isLimitedAccess(): Boolean = user.isRestricted

    /** In limited access, says (when asked to) that the service can't be used here; returns whether it is limited. */
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity, service: String, showDialog: Boolean, navFrom: String?): Boolean {
        if (!isLimitedAccess()) return false
        if (showDialog) {
            android.app.AlertDialog.Builder(activity).setMessage(Account.getLimitedAccessMessage(service)).setPositiveButton(android.R.string.ok, null).show()
        }
        return true
    }

    /** The first-launch config (firstLaunchFeedDirect.json), or null before it has been had. */
    @JvmStatic
    fun getFirstLaunchConfig(): flipboard.model.ConfigFirstLaunch? =
            getService("firstLaunchFeedDirect.json").readLocalBytes()?.let { JsonParser.fromBytes(it, flipboard.model.ConfigFirstLaunch::class.java) }

    /** Takes back a runnable posted to the main thread that has not run yet. */
    fun removeFromMainThread(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }

    /** The app's screen that was resumed last, while it exists. */
    private var frontActivity: java.lang.ref.WeakReference<android.app.Activity>? = null

    /** Work that debug builds run from a screen's root view ([setupRootView]). */
    private val debugHooks = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    fun setActivity(activity: android.app.Activity) {
        frontActivity = java.lang.ref.WeakReference(activity)
    }

    fun addDebugHook(hook: () -> Unit) {
        debugHooks.add(hook)
    }

    /** A screen's root view is set up: in debug builds a long press on it runs the debug hooks. */
    fun setupRootView(view: android.view.View) {
        if (AppConfig.DEBUG) {
            view.setOnLongClickListener {
                debugHooks.forEach { it() }
                true
            }
        }
    }

    @JvmStatic
    fun getInstance(): FlipboardManager = this

    @JvmStatic
    val resources: Resources
        get() = AppInfo.resources

    /** The context Telescope (bug reports) keeps its screenshots under. */
    val telescopeContext: Context
        get() = AppInfo.app

    /** Plays audio items; none while nothing plays. */
    var audioService: AudioPlayer? = null

    /** Keeps the device's push registration (GCM) with the signed-in user. */
    @JvmStatic
    val pushServiceManager: PushServiceManager by lazy { GcmPushServiceManager(AppInfo.app) }

    /** The toast helper (WidgetFactory), made on first use. */
    val lazyEventRouter = lazy(WidgetFactory)

    /** elapsedRealtime when the app last came to the front, and when the magazines were last fetched. */
    @JvmStatic
    var lastFetchTime = 0L

    @JvmStatic
    var lastRefreshTime = 0L

    @JvmStatic
    var needsSectionsReload = false
        private set

    private var pendingActivityName: String? = null
    /** The items shown and not yet marked read, in the order they were shown. */
    private val unreadItems: MutableMap<String, FeedItem> = Collections.synchronizedMap(LinkedHashMap())
    private val markingAsRead = AtomicBoolean()
    private val activityLoader = ActivityLoader()

    /**
     * The user's start: the stored user is opened from the users database, its account events go
     * on to the account observers, the app's comings and goings run ActivityLifecycleHandler, and
     * once the main thread is free the user's sections load (SectionUpdater).
     */
    init {
        user = UserIdProvider()
        user.addObserver(AccountEventListener)
        ActivityEvents.events.subscribe(ActivityLifecycleHandler)
        mainHandler.post {
            if (user.sections.isNotEmpty()) {
                SectionUpdater.refreshSections(user.sections, true)
            }
        }
    }

    /**
     * The start-up of the services, last so that every property above is set. The config files
     * load from their local (or bundled) copies now; what goes to the network waits for the main
     * looper ([startServices]), as an app defers it until it has started.
     */
    init {
        ConfigServiceRegistry.getServicesById()
        NetworkManager.addConnectionObserver(NetworkStateListener as DataObservable<NetworkManager, Boolean, Boolean>)
        getSettingSubject().asObservable().subscribe(ConfigSettingHandler)
        getService("dynamicStrings.json").addListener(DynamicStringsCallback())
        getService("contentGuide.json").asObservable()
                .map { file -> file.readLocalBytes()?.let { JsonParser.fromBytes(it, ConfigContentGuide::class.java) } }
                .subscribe(ContentGuideCallback())
        // the first-launch screens read the sections they offer from it (fetched with the others)
        if (isFirstLaunch) getService("firstLaunchFeedDirect.json")
        pendingQueue.filter { NetworkManager.isNetworkAvailable }.subscribe(SyncOnConnectAction)
        AppInfo.app.registerReceiver(LocaleChangeReceiver(), IntentFilter(Intent.ACTION_LOCALE_CHANGED))
        mainHandler.post { startServices() }
    }

    /** Fetches what is missing or stale of the watched files, then runs CookieCleanupAction. */
    private fun startServices() {
        for (file in synchronized(services) { services.values.toList() }) {
            file.refreshQuietly()
        }
        CookieCleanupAction.call()
    }
}
