package flipboard.io

import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.rx.ActionSubscriber
import flipboard.toolbox.rx.EventBus
import flipboard.toolbox.events.StickyEventBus
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import java.util.concurrent.Callable

/**
 * Singleton that keeps the user's favorite sections and publishes updates about them.
 */
object MessageBus {
    /**
     * Events that a subscriber might be interested in
     */
    sealed class FavoritesUpdate {
        class SectionsLoaded(val sectionList: List<Section>): FavoritesUpdate()
        class SectionAdded(val remoteId: String): FavoritesUpdate()
        class SectionRemoved(val remoteId: String): FavoritesUpdate()
    }

    @JvmField
    val favoritesUpdates = EventBus<FavoritesUpdate>()

    /** The favorites each time they are loaded, on the main thread; the last loaded list first to each new observer. */
    @JvmField
    val favoritesUpdatesFlow = StickyEventBus<List<Section>>()

    /** The favorites once they have been loaded (the last loaded list); then completes. */
    fun loadedSections(): Observable<List<Section>> = favoritesUpdatesFlow.events().first()

    /** The favorites last loaded, or null before the first load. */
    fun currentPages(): List<Section>? = favoritesUpdatesFlow.latest

    private fun publishLoaded(sections: List<Section>) {
        FlipboardManager.runOnMainThread(Runnable { favoritesUpdatesFlow.post(sections) })
    }

    //region favorites
    // the functions in this section work like this:
    // call addFavorite/removeFavorites/moveFavorite
    // follow up with a call to getFavorites which will return an updated view of the favorites list

    // the set of favorites most recently received from the backend
    var favoriteSections: Set<Section> = emptySet()

    // the user's favorites version is required for all requests
    var favoritesVersion: Int
        get() {
            // With nothing stored this reads 0, the same value the backend sends after a reset, so
            // a first request after clearFavorites goes out with version 0.
            return FavoritesCache.userPersister.get(FavoritesCache.versionKey, Int::class.java) ?: 0
        }
        set(value) {
            FavoritesCache.userPersister.put(FavoritesCache.versionKey, value)
        }

    fun clearFavorites() {
        // This wipes the stored version along with the favorites, so favoritesVersion falls back
        // to 0 until a later response stores a new one.
        FavoritesCache.userPersister.clear()
        favoriteSections = emptySet()
    }

    // Attempt to make a call to getFavorites
    // if there's a non-error response, favoriteSections will be up to date after this is called
    private object LocalFavoritesLoader : Callable<Observable<FlapObjectResult<List<TocSection>>>> {
        override fun call(): Observable<FlapObjectResult<List<TocSection>>> {
            // Runs inside fromCallable, so the version is read when the refresh is subscribed, not
            // when refreshFavorites builds the chain.
            return FlapClient.client.getFavorites(favoritesVersion)
        }
    }

    // a favorites version of 0 means the backend was reset, so our local data is out of date too
    private class SectionsSyncMapper(val shouldNotify: Ref.BooleanRef): Func1<Observable<FlapObjectResult<List<TocSection>>>, Observable<List<TocSection>>> {
        override fun call(request: Observable<FlapObjectResult<List<TocSection>>>): Observable<List<TocSection>> {
            // shouldNotify is written here and read later in the doOnNext of the same chain, so
            // this must run before the sections are emitted.
            return request.map { response ->
                when {
                    // On failure the stored version stays as it was, and the response data is
                    // still passed on.
                    !response.success -> // if the sync request fails then consider the local data stale and notify listeners
                        shouldNotify.element = true
                    response.version == 0 -> {
                        // The cache is cleared before FavoriteSectionMapper runs, so the lookup
                        // there can no longer reuse the old cached sections.
                        clearFavorites()
                        shouldNotify.element = true
                    }
                    else -> favoritesVersion = response.version
                }
                response.data
            }
        }
    }

    // translate the json response into section objects
    private object FavoriteSectionMapper : Func1<List<TocSection>, List<Section>> {
        override fun call(tocSections: List<TocSection>): List<Section> {
            val user = FlipboardManager.instance.user
            val favoritesSections = ArrayList<Section>(tocSections.size)

            // Process the list of favorites sections
            for (tocSection in tocSections) {
                // Lookup order is user sections, then cached favorites, then a new Section. The
                // earlier steps keep the same instances across refreshes.
                val section = user.findSectionById(tocSection.remoteid) // try to get the user-specific variant of this section model from the user object

                var finalSection = section
                if (finalSection == null) { // check locally cached sections for a match
                    finalSection = favoriteSections.firstOrNull { it.tocSection.remoteid == tocSection.remoteid }
                }

                if (finalSection == null) {// fall back to using the section in the toc
                    finalSection = Section(tocSection)
                }

                // go ahead and add this section to the local list if we don't have it already
                favoriteSections = favoriteSections + finalSection

                favoritesSections.add(finalSection)
            }
            return favoritesSections
        }

    }

    // loads the favorites from the backend; anonymous users get an empty list
    fun refreshFavorites(): Observable<List<Section>> {
        // A fresh flag for each call keeps one refresh's state from affecting another.
        val shouldNotify = Ref.BooleanRef().apply { element = false }

        return if (!FlipboardManager.instance.user.isAnonymous()) {
            ObservableUtil.prepare(Observable.fromCallable(LocalFavoritesLoader))
                    .flatMap(SectionsSyncMapper(shouldNotify))
                    .map(FavoriteSectionMapper)
                    .doOnNext {
                        val sections = it
                        sections.forEach { section ->
                            section.loadMore = true
                        }
                        publishLoaded(sections)

                        // notify listeners
                        if (shouldNotify.element) {  // state changed, notify listeners
                            favoritesUpdates.post(FavoritesUpdate.SectionsLoaded(sections))
                        }
                    }
        } else {
            // the user's not logged in, they can't have favorites
            Observable.just(emptyList<Section>()).doOnNext { publishLoaded(it) }
        }
    }

    private object FavoriteAddedHandler: Action1<FlapObjectResult<Any>> {
        override fun call(result: FlapObjectResult<Any>) {
            if (result.success) {
                // Requires data to be a map whose "remoteid" value is a String. Anything else
                // throws here.
                val remoteId = (result.data as Map<*, *>)["remoteid"] as String

                // notify the favoritesUpdate bus that this section was added
                favoritesUpdates.post(FavoritesUpdate.SectionAdded(remoteId))
            }
        }

    }

    fun addFavorite2(sectionToAdd: Section, from: String): Observable<List<Section>> {
        // Logged before the request is made, so it is recorded even if the add fails.
        pLogEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        val client = FlapClient.client
        // SectionAdded is posted before the refresh starts, and the refresh runs whether or not
        // the add succeeded.
        return ObservableUtil.prepare(client.addFavorite(favoritesVersion, sectionToAdd.tocSection.remoteid, sectionToAdd.displayTitle, sectionToAdd.tocSection.imageUrl))
                .doOnNext(FavoriteAddedHandler)
                .flatMap(RefreshFavoritesMapper)
    }


    private object RefreshFavoritesMapper : Func1<FlapObjectResult<Any>, Observable<List<Section>>> {
        override fun call(resp: FlapObjectResult<Any>): Observable<List<Section>> {
            return clearAndRefreshFavorites()
        }
    }

    private fun pLogEvent(section: Section, eventAction: UsageEvent.EventAction, from: String) {
        val event = UsageEvent.create(eventAction,
                UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        event.set(UsageEvent.CommonEventData.nav_from, from)
        event.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
        // For a section opened from an ad, fetchCount holds the ad id, secondaryTitle the ad's
        // type and subtitle the section the ad was in (SectionItemOpener, TextHelper), so these
        // are logged as ad_id, ad_type and referring_section_id. fetchCount goes into the event
        // only when it is positive.
        if (section.fetchCount > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, section.fetchCount)
        }
        event.set(UsageEvent.CommonEventData.ad_type, section.secondaryTitle)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.subtitle)
        event.submit()
    }


    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
        // sectionsToRemove is iterated here, in map, and again in the set subtraction, so it must
        // be re-iterable.
        sectionsToRemove.forEach {
            pLogEvent(it, UsageEvent.EventAction.unfavorite, from)
        }

        val client = FlapClient.client
        val sectionIds = sectionsToRemove.map { section -> section.tocSection.remoteid }
        return ObservableUtil.prepare(client.removeFavorites(favoritesVersion, sectionIds))
                .doOnNext {
                    if ((it as FlapObjectResult<Any>).success) {
                        // In this code we know that all the sections we're removing are already remotely present in our locally cached list of sections
                        // with the same data IF our data is up to date.  If the version for removal (above) fails, then we know that we are out of date
                        // an UPDATE from the backend will resolve that
                        favoriteSections = favoriteSections - sectionsToRemove
                    }
                }
                .flatMap(RemoveFavoriteRefresh)
    }


    private object RemoveFavoriteRefresh : Func1<FlapObjectResult<Any>, Observable<List<Section>>> {
        override fun call(resp: FlapObjectResult<Any>): Observable<List<Section>> {
            return clearAndRefreshFavorites()
        }
    }

    fun moveFavorite2(fromPosition: Int, toPosition: Int) : Observable<List<Section>> {
        // No local reordering is done; the order is only updated by the refresh that follows.
        return ObservableUtil.prepare(FlapClient.client.moveFavorite(favoritesVersion, fromPosition, toPosition))
                .flatMap(MoveFavoriteRefresh)
    }

    private object MoveFavoriteRefresh : Func1<FlapObjectResult<Any>, Observable<List<Section>>> {
        override fun call(resp: FlapObjectResult<Any>): Observable<List<Section>> {
            return clearAndRefreshFavorites()
        }
    }

    // loadFavorites is non-blocking
    fun loadFavorites() {
        // Unlike refreshFavorites, the version is read when this line runs.
        val favoritesRequest: Observable<FlapObjectResult<List<TocSection>>> = ObservableUtil.prepare(FlapClient.client.getFavorites(favoritesVersion))
                .doOnNext(FavoritesLoadedHandler)

        // Subscribing starts the request, and this method returns without waiting for it.
        favoritesRequest.subscribe(ActionSubscriber())
    }

    private object FavoritesLoadedHandler : Action1<FlapObjectResult<List<TocSection>>> {
        override fun call(t: FlapObjectResult<List<TocSection>>) {
        }
    }

    fun findSectionByRemoteId(sectionId: String): Section? {
        return favoriteSections.firstOrNull { it.matchesRemoteId(sectionId) }
    }

    fun isFavorite(section: Section): Boolean {
        return favoriteSections.any { it.isSameSection(section) }
    }

    //endregion

    val userDataMap: Map<String, Any?> get() {
        return FavoritesCache.userPersister.getAll()
    }

    fun clearAndRefreshFavorites() : Observable<List<Section>>{
        // Only the favorites entry is removed; the stored version is kept and sent with the
        // refresh.
        FavoritesCache.userPersister.remove(FavoritesCache.favoritesKey)
        return refreshFavorites()
    }
}
