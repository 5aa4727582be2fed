/*
 * Models one feed section: its stored descriptor (TocSection), a lazily loaded Meta, the items it
 * holds and its sidebar groups. A load drives a SectionUpdateListener. onLoadingChanged starts a
 * buffer, onItemLoaded fills it and may pick the toc item, and onItemRemoved swaps the buffer into
 * items, saves, posts LoadCompleted on the updates bus and sends END_UPDATE to observers. When no
 * items are held, ensureItems reads them from SectionDataCache. Meta setters raise a modified flag
 * and markUpdated raises persistPending. save checks both flags, hands the meta to the current
 * user in the background and writes the items to the cache.
 */
package flipboard.service

import callback.ResultCallback
import com.google.gson.annotations.SerializedName
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.gui.section.ItemImages
import flipboard.io.SectionDataCache
import flipboard.json.BaseJsonObject
import flipboard.json.JsonParser
import flipboard.model.AdMetricValues
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.SearchResultItem
import flipboard.model.SectionListItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.toolbox.Format
import flipboard.toolbox.ObservableBase
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.TextUtil
import flipboard.toolbox.bus.EventBus
import flipboard.util.Log2
import rx.Observable
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import rx.subjects.PublishSubject
import rx.subjects.Subject

/**
 * Observers receive SectionMessageType messages with a payload. As a Persistable the section maps
 * to a row of the sections table, with numericId as its id.
 */
class Section(@JvmField var tocSection: TocSection) : ObservableBase<Section, Section.SectionMessageType, Any?>(), Persistable {

    /**
     * True after setItems when each item's primary item has the same non-null author username, as
     * with authors a, a, a. One null or differing author, as in a, a, null, clears it, and an
     * empty list leaves it true.
     */
    @JvmField var allSameAuthor = false
    /**
     * Raised when a load ends with an item whose action is refresh.
     */
    internal var refreshRequested = false
    @JvmField var syncTime: Long = 0
    /**
     * removeContributor drops an entry from this list only after the server call succeeds.
     */
    @JvmField var contributors: MutableList<Commentary>? = null
    /** How many follow the magazines of this profile's user. */
    var magazineFollowerCount = 0
    @JvmField var loadingMore = false
    /**
     * Row id from the store's id column. getPersistentId returns it, and any nonzero value counts
     * as followed in isFollowed.
     */
    @JvmField var numericId = 0
    /**
     * Time of the last markUpdated call, in milliseconds.
     */
    private var updatedAtMillis: Long = 0
    private var lastTocItem: FeedItem? = null
    /**
     * Read from the pos column in fromStore and printed by toString.
     */
    internal var position = 0
    /**
     * When true, reset keeps the items instead of saving and dropping them.
     */
    @JvmField var retainItems = false
    /**
     * Set when a load ends with a relogin action. While it is set, a missing toc item alone no
     * longer makes needsRefresh true.
     */
    internal var reloginRequired = false
    @JvmField var lastFetchTime: Long = 0
    /**
     * Set true by an EOS sidebar item and cleared by sidebar and group items. A completed load
     * with meta.shouldWaitForSidebar holds back END_UPDATE while this is false.
     */
    internal var sidebarComplete = false
    /**
     * Set when END_UPDATE was held back for the sidebar. The EOS item then sends it and clears
     * this flag.
     */
    internal var waitingForSidebar = false
    /**
     * Compared by hasStyle. The style privateProfile keeps the section out of picks.
     */
    internal var styleName: String? = null
    /**
     * Takes the place of the descriptor's remote id in remoteId, and so in the density preference
     * key. Matching, the cover stories check, the meta store and the logs still use
     * tocSection.remoteid.
     */
    @JvmField var overrideSectionId: String? = null
    @JvmField var fetchCount = 0
    @JvmField var subtitle: String? = null
    @JvmField var secondaryTitle: String? = null
    @JvmField var metricValues: AdMetricValues? = null
    @JvmField var tocItem: FeedItem? = null
    @JvmField var coverItem: FeedItem? = null
    /**
     * When true, save writes the items to SectionDataCache and clears it. markUpdated sets it.
     */
    @JvmField var persistPending = false
    /**
     * Raised when the section goes from active to inactive, which makes needsRefresh true.
     */
    @JvmField var wasActive = false
    @JvmField var active = false
    /**
     * While true, canLoadMore is false. It is set by the one-item constructors and by a load
     * ending with neverLoadMore or a noItemStatus other than -1. It is cleared when a refresh
     * starts, by loadMore, and by reset when it drops the items.
     */
    @JvmField var endOfList = false
    /** A section made for one use (not one of the user's), which an offline sync leaves out. */
    @JvmField var isTransient = false
    /** Whether the section may load further pages when shown; favorites always may. */
    @JvmField var loadMore = false
    /**
     * Set by the constructors built from feed items. Such a section hides the content guide and is
     * never eligible for picks.
     */
    internal var synthetic = false
    /**
     * Items that setItems replaced, kept so findItemById can still find them after the list
     * changes. reset empties it.
     */
    private var itemSet: Set<FeedItem> = emptySet()
    /**
     * When false, isEligibleFor refuses the section.
     */
    @JvmField var allowsPicks = true
    /**
     * Carries each load's LoadState events. observeContent re-emits the items on every
     * LoadCompleted.
     */
    @JvmField val updates = EventBus<LoadState>()
    /**
     * toSerialized makes the subject accept invites pushed from more than one thread.
     */
    @JvmField val inviteEvents: Subject<InviteAction, InviteAction> = PublishSubject.create<InviteAction>().toSerialized()
    /**
     * Null means not loaded, and loadSidebarGroups then reads the groups from the cache. reset
     * sets it to null, clearAll sets it back to an empty list, and a sidebar item replaces it.
     */
    @JvmField var sidebarGroups: List<SidebarGroup>? = ArrayList<SidebarGroup>(4)
    /**
     * On first use this is read from the meta store by the descriptor's remote id, or a fresh Meta
     * is made when none is stored. The ContentDrawerListItemSection constructor already triggers
     * that read.
     */
    val meta: Meta by lazy {
        SectionDataCache.metaStore().get(tocSection.remoteid, Meta::class.java) ?: Meta()
    }
    val meta2: Meta
        get() = meta
    @JvmField var items: List<FeedItem> = emptyList()
    /**
     * Marks an update of this section as running. setUpdateInProgress sets it together with
     * loading.
     */
    @JvmField val updating = AtomicBoolean()
    /**
     * The in-progress flag. setInProgress flips it, and reset, clearAll and canLoadMore hold back
     * while it is set.
     */
    @JvmField val loading = AtomicBoolean()

    /**
     * A descriptor without a service uses its remote id as the service. Every secondary
     * constructor except the Account one with a user service then sets the service again.
     */
    init {
        if (this.tocSection.service == null) {
            this.tocSection.service = this.tocSection.remoteid
        }
    }

    /**
     * Sidebar group items that arrived before their group existed. The EOS item tries to match
     * each one again and then empties the list.
     */
    private var pendingSidebarItems: MutableList<FeedItem> = ArrayList()

    /**
     * The descriptor's board id is used when present. Otherwise the remote id loses the board
     * prefix and goes through TextUtil.decode, so auth/flipboard/board%2Fabc yields the decode of
     * abc, and a remote id without the prefix is decoded whole.
     */
    val boardId: String?
        get() {
            var boardId = tocSection.getBoardId()
            if (boardId == null) {
                var remoteid = tocSection.remoteid
                val PREFIX = "auth/flipboard/board%2F"
                if (remoteid.startsWith(PREFIX)) {
                    remoteid = remoteid.substring(PREFIX.length)
                }
                boardId = TextUtil.decode(remoteid)
            }
            return boardId
        }

    /**
     * The section's own prominence override, or else the one in the current user's state.
     */
    val prominenceOverrideType: String?
        get() = tocSection.prominenceOverrideType
                ?: AppManager.currentUser().userState().state.data.prominenceOverrideType

    /** How prominently the items are laid out: low for the high density, medium for the low one, null to follow each item. */
    val prominenceStyle: String?
        get() = when (prominenceOverrideType) {
            // Any other value, smartDensity and null included, gives null.
            HIGH_DENSITY -> PROMINENCE_STYLE_LOW
            LOW_DENSITY -> PROMINENCE_STYLE_MEDIUM
            else -> null
        }

    /**
     * A group item is replaced by its first child. A group with no children stays as the toc item,
     * and null clears it.
     */
    fun setTocItem(item: FeedItem?) {
        tocItem = item
        if (item != null && item.isGroup) {
            val firstItem = item.items?.firstOrNull()
            if (firstItem != null) {
                tocItem = firstItem
            }
        }
    }

    /**
     * Replaces the items and caches each new item in FeedItemCache. It then scans the new list
     * once to set allSameAuthor and find the first valid section cover.
     */
    fun setItems(newItems: List<FeedItem>) {
        var coverToc: FeedItem? = null
        // The outgoing items go into itemSet first, so lookups by id still find them.
        addItems(items)
        for (item in newItems) {
            FeedItemCache.put(item)
        }

        this.items = newItems
        allSameAuthor = true
        var firstAuthor: String? = null
        for (item in this.items) {
            if (item.isSectionCover && SectionCovers.isValid(item) && coverToc == null) coverToc = item
            val primaryItem = item.primaryItem
            if (firstAuthor == null && primaryItem.authorUsername != null) {
                firstAuthor = primaryItem.authorUsername
            } else if (primaryItem.authorUsername == null || firstAuthor != primaryItem.authorUsername) {
                allSameAuthor = false
                // After the first author mismatch the scan goes on only until a valid cover is
                // found.
                if (coverToc != null) break
            }
        }
        // Without a valid cover in the new list, the previous coverItem stays.
        if (coverToc != null) coverItem = coverToc
    }

    /**
     * Nothing happens unless the value changes. Going from active to inactive also raises
     * wasActive.
     */
    fun setActive(active: Boolean) {
        if (this.active != active) {
            if (!active) {
                wasActive = true
            }
            this.active = active
        }
    }

    /**
     * Title and section title are the same here. A null service falls back to DEFAULT_SERVICE.
     */
    constructor(sectionId: String, feedType: String?, sectionTitle: String?, service: String?, imageUrl: String?, isPrivate: Boolean) : this(TocSection(sectionId)) {
        tocSection.sectionTitle = sectionTitle
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = imageUrl
        tocSection.feedType = feedType
        tocSection.set_private(isPrivate)
        tocSection.service = service ?: DEFAULT_SERVICE
    }

    /**
     * Built from a search result and takes its service as given. When that service is null, the
     * service property falls back to DEFAULT_SERVICE.
     */
    constructor(item: SearchResultItem) : this(TocSection(item.remoteid.toString())) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.title
        tocSection.imageUrl = item.imageURL
        tocSection.service = item.service
    }

    /**
     * Reading meta here loads it from the store during construction. Setting numbered marks the
     * meta modified only when the value changes.
     */
    constructor(item: ContentDrawerListItemSection) : this(TocSection(item.remoteid.toString())) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.sectionTitle ?: tocSection.title
        tocSection.imageUrl = item.imageURL
        tocSection.set_private(item._private)
        meta.numbered = item.enumerated
        tocSection.service = item.service ?: DEFAULT_SERVICE
    }

    /**
     * Copies the link's title, image, privacy, author-follow state, user id, feed type and
     * service.
     */
    constructor(link: FeedSectionLink) : this(TocSection(link.remoteid)) {
        tocSection.title = link.title
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = link.getImage()
        tocSection.set_private(link._private)
        tocSection.isFollowingAuthor = link.isFollowingAuthor
        tocSection.userid = link.userID
        tocSection.feedType = link.feedType
        tocSection.service = link.service
    }

    /**
     * Ends with markChanged. A first-run section is therefore posted as updated, and its meta is
     * handed to the current user in the background.
     */
    constructor(frs: FirstRunSection, translatedTitle: String) : this(TocSection(frs.remoteid)) {
        tocSection.title = translatedTitle
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = frs.imageURL
        tocSection.service = DEFAULT_SERVICE
        tocSection.set_private(false)
        tocSection.feedType = frs.feedType
        markChanged()
    }

    /**
     * Makes a private section for a connected service. The title is the name of the matching
     * config service, or null when none is found.
     */
    constructor(us: UserService) : this(TocSection(us.service ?: "")) {
        tocSection.service = us.service
        val service: ConfigService? = AppManager.findConfigService(us.service)
        tocSection.sectionTitle = service?.name
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = us.profileImageUrl
        tocSection.set_private(true)
    }

    /**
     * With a user service, only the title, image and privacy are set here. Without one, the
     * account's own service, title and image are used.
     */
    constructor(account: Account) : this(TocSection(resolveAccountRemoteId(account))) {
        val us = account.userService
        if (us != null) {
            tocSection.title = account.name
            tocSection.imageUrl = us.profileImageUrl
            tocSection.set_private(true)
        } else {
            tocSection.service = account.service
            tocSection.title = account.name
            tocSection.imageUrl = account.profileImageUrl
            tocSection.set_private(true)
        }
    }

    /**
     * Makes a one-item private section for a single feed item. The item's id must not be null, and
     * endOfList stops further loads.
     */
    constructor(item: FeedItem) : this(item.id!!, item.feedType, null, item.service, null, true) {
        setItems(ArrayList<FeedItem>(listOf(item)))
        endOfList = true
        synthetic = true
    }

    /**
     * Holds a group item's children, with the group's title and the primary item's author image.
     * Children without a source URL take the group's.
     */
    constructor(item: FeedItem, primaryItem: FeedItem) : this(item.id!!, item.feedType, item.title, item.service, primaryItem.authorImage?.image, false) {
        setItems(ArrayList<FeedItem>(item.items))

        for (i in items.filter { it.sourceURL == null }) {
            i.sourceURL = item.sourceURL
        }
        endOfList = true
        synthetic = true
    }

    val service: String
        get() = tocSection.service ?: DEFAULT_SERVICE

    /**
     * The meta's content service when it is set, else the section's service.
     */
    val contentService: String
        get() = meta.contentService ?: service

    fun getTitle() = displayTitle

    /**
     * Cover stories use a localized name. Other sections show the title, or the section title when
     * the title is null.
     */
    val displayTitle: String?
        get() = if (isCoverStories) AppInfo.app.getString(R.string.cover_stories_section_name) else if ((tocSection.title != null))
            tocSection.title
        else
            tocSection.sectionTitle

    /**
     * Compared as text, so a stored value of public matches. A fresh Meta counts as public.
     */
    val isPublicMagazine: Boolean
        get() = meta.magazineVisibility.toString() == MagazineVisibility.publicMagazine.toString()

    fun hasStyle(style: String): Boolean {
        return style == styleName
    }

    /**
     * overrideSectionId wins when it is set.
     */
    val remoteId: String
        get() = overrideSectionId ?: tocSection.remoteid

    /** Whether a next page may be asked for: the list has not ended and no load is running. */
    fun canLoadMore(): Boolean = !endOfList && !loading.get()

    /** The flint impression, ad type and referring section the section screen reports with its usage. */
    @JvmField var impressionValue: String? = null
    @JvmField var adType: String? = null
    @JvmField var referringSectionId: String? = null

    /** The item density the user picked for this section in the density settings; null for the default. */
    fun getItemDensityOverride(): String? = AppManager.sharedPreferences().getString("item_density_override_$remoteId", null)

    /** Which content guide the title tap opens: none for one-item sections, the full one for cover stories. */
    fun isContentGuideHidden(): Boolean = synthetic
    fun usesFullContentGuide(): Boolean = isCoverStories || remoteId == FULL_CONTENT_GUIDE_ID
    fun usesHeaderContentGuide(): Boolean = !isTopic && !isProfile

    /** Profiles open on the profile header and topics on the topic header. */
    fun hasProfileHeader(): Boolean = isProfile
    fun hasTopicHeader(): Boolean = isTopic

    /** The section's items now, then again each time a load completes. */
    fun observeContent(): Observable<List<FeedItem>> = updates.events().filter { it is LoadState.LoadCompleted }.map { items }.startWith(items)

    /**
     * getAndSet returns the old value, so IN_PROGRESS goes out only on a change. Going from false
     * to true notifies with true, and a second true does nothing.
     */
    fun setInProgress(inProgress: Boolean) {
        if (loading.getAndSet(inProgress) != inProgress) {
            notifyObservers(SectionMessageType.IN_PROGRESS, inProgress)
        }
    }

    /** Also marks the section as updating, which keeps other updates of it from starting. */
    fun setUpdateInProgress(inProgress: Boolean) {
        updating.set(inProgress)
        // updating is set even when loading already had this value.
        setInProgress(inProgress)
    }

    /**
     * && binds first. The result is true when the section was active before, or when it has no toc
     * item and no relogin is pending.
     */
    val needsRefresh: Boolean
        get() = wasActive || tocItem == null && !reloginRequired

    /**
     * Held items come back at once. With none, the cached items are loaded through
     * ObservableUtil.ioOnly, swapped in with setItems and endOfList is cleared, then they are
     * delivered through observeOnMain.
     */
    fun loadMore(): Observable<List<FeedItem>> {
        return if (!items.isEmpty()) {
            Observable.just(items)
        } else
            ObservableUtil.observeOnMain(ObservableUtil.ioOnly(SectionDataCache.loadItems(this))
                    .map { feedItems ->
                        setItems(feedItems)
                        endOfList = false
                        feedItems
                    })
    }

    /**
     * A null list is read from the cache and kept. A held list is returned through observeOnMain.
     */
    fun loadSidebarGroups(): Observable<List<SidebarGroup>> {
        val groups = sidebarGroups
        return if (groups == null)
            SectionDataCache.readSidebarGroups(this)
                    .map { sidebarGroups ->
                        this.sidebarGroups = sidebarGroups
                        sidebarGroups
                    }
        else ObservableUtil.observeOnMain(Observable.just(groups))
    }

    fun hasItems(): Boolean {
        return !items.isEmpty()
    }

    /**
     * Synchronized, and plus builds a new set, so a reader holding the old set is not affected.
     * Equal items collapse into one.
     */
    @Synchronized fun addItems(addItems: List<FeedItem>) {
        if (!addItems.isEmpty()) {
            itemSet = itemSet.plus(addItems)
        }
    }

    /** Readies the section to be shown: its items, read from the disk cache when none are held. */
    fun prepare() {
        ensureItems()
    }

    /** The section's items (read from the disk cache when none are held), once, on the IO threads. */
    fun itemsObservable(): Observable<List<FeedItem>> = ObservableUtil.ioOnly(Observable.fromCallable { ensureItems() })

    /**
     * Only an empty section reads from the cache. Sidebar items found there are applied with no
     * listener, so no END_UPDATE is sent, and a toc item is picked when none is set. If the cache
     * gives nothing, each call reads it again.
     */
    fun ensureItems(): List<FeedItem> {
        if (items.isEmpty()) {
            setItems(SectionDataCache.readItems(this))

            items.filter { it.isSidebar }.forEach { item ->
                setSidebarItem(item, null)
            }
            if (tocItem == null) {
                pickTocItem(this)
            }
        }
        return items
    }

    /**
     * Sidebar groups and itemSet are always dropped. The items are dropped only when the section
     * is not retained, not loading, not cover stories and not empty. save runs first so pending
     * items reach the cache, and setItems then puts the dropped items back into itemSet.
     */
    fun reset() {
        itemSet = emptySet()
        this.sidebarGroups = null
        if (!retainItems && !loading.get() && !isCoverStories && !items.isEmpty()) {
            save()
            setItems(emptyList())
            endOfList = false
        }
    }

    /**
     * A null id gives null. The held items are searched first, then itemSet, then FeedItemCache.
     */
    fun findItemById(id: String?): FeedItem? {
        if (id == null) {
            return null
        }

        ensureItems()

        return (items.asSequence() + itemSet.asSequence())
                .mapNotNull { findItem(it, id) }
                .firstOrNull()
                ?: FeedItemCache.get(id)
    }

    // Searches the item, its primary and original item, nested items, referenced items and similar items for the id.
    private fun findItem(item: FeedItem, id: String): FeedItem? {
        var current = item
        // Activity items are followed through their refersTo chain. A group stops the loop and is
        // searched below.
        while (!current.isGroup) {
            if (current.id != null && current.id == id) {
                return current
            }
            if (current.primaryItem.id != null && current.primaryItem.id == id) {
                return current.primaryItem
            }
            if (current.primaryItem.findOriginal().id != null && current.primaryItem.findOriginal().id == id) {
                return current.primaryItem.findOriginal()
            }
            val subItems = current.items
            if (subItems != null && !subItems.isEmpty()) {
                // The direct children of an item with sub-items are checked. When none match, the
                // search goes on.
                val found = subItems.firstOrNull { it.id == id }
                if (found != null) {
                    return found
                }
            }
            // A non-activity item, or one that refers to nothing, ends the search with its similar
            // items, which gives null when it has none.
            if (!current.isActivityItem || current.refersTo == null) {
                return current.similarItems?.firstOrNull { it.id == id }
            }
            current = current.refersTo!!
        }

        // A group matches by its own id first. Then each child is searched in turn, groups nested
        // inside it included.
        if (current.id != null && current.id == id) {
            return current
        }
        val groupItems = current.items
        if (groupItems != null) {
            for (groupItem in groupItems) {
                val found = findItem(groupItem, id)
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    /**
     * Skipped while a load is running. With the items gone, pickTocItem clears any toc item and
     * sends NEW_TOC_ITEM with null, and SectionDataCache clears the section.
     */
    fun clearAll() {
        if (!loading.get()) {
            setItems(emptyList())
            coverItem = null
            lastTocItem = null
            sidebarGroups = ArrayList<SidebarGroup>(4)
            pickTocItem(this)
            SectionDataCache.clear(this)
        }
    }

    override fun getPersistentId(): Int {
        return numericId
    }

    override fun getTableName(): String {
        return "sections"
    }

    /**
     * Eligible only when the section is not synthetic, allows picks and is not owned by the user.
     * It must also not be one of the user's magazines, not have the privateProfile style, and be
     * neither a blocked profile nor a board.
     */
    fun isEligibleFor(user: User): Boolean {
        val privateProfile = hasStyle("privateProfile")
        val ownsMagazine = isMagazine && user.findMagazine(tocSection.remoteid) != null
        return !synthetic && allowsPicks && !isOwnedBy(user) && !ownsMagazine && !privateProfile
                && !isBlocked && !isBoard
    }

    fun isFollowing() = isFollowed()

    /**
     * A stored row id or following the author counts as followed.
     */
    fun isFollowed(): Boolean {
        return numericId != 0 || tocSection.isFollowingAuthor
    }

    val isBlocked: Boolean
        get() = this.isProfile && tocSection.isBlockingAuthor

    val isCoverStories: Boolean
        get() = COVER_STORIES_ID == tocSection.remoteid

    /**
     * A uri without the auth/ prefix is also tried with the prefix added, so flipboard/x matches
     * the remote id auth/flipboard/x. The descriptor's remote id is used, not remoteId.
     */
    fun matchesRemoteId(uri: String): Boolean {
        var match = uri == tocSection.remoteid
        if (!match && !uri.startsWith("auth/"))
            match = "auth/" + uri == tocSection.remoteid

        return match
    }

    fun matchesLink(sectionLink: FeedSectionLink?): Boolean {
        return sectionLink?.remoteid != null && matchesRemoteId(sectionLink.remoteid)
    }

    fun createListener(): FeedItemListener {
        return SectionUpdateListener()
    }

    /**
     * A valid candidate has a type and an id and is neither a cover nor a sidebar item. Muted
     * items are skipped, groups try their children in order, and other items need an image.
     * NEW_TOC_ITEM goes out only when the item differs from the old toc item, yet a repeat of the
     * same item still counts as picked.
     */
    fun pickAsToc(item: FeedItem?, onNewTocItem: Runnable?): Boolean {
        var picked = false
        if (item != null && item.type != null && !item.isSectionCover && !item.isSidebar && item.id != null) {
            if (isMuted(item)) {
                log.debug("not picking item as toc item, is muted: %s", item)
            } else if (item.isGroup) {
                // firstOrNull stops at the first child pickAsToc accepts, so later children are
                // not tried.
                val pickedSubItem = item.items?.firstOrNull { pickAsToc(it, onNewTocItem) }
                picked = pickedSubItem != null
            } else if (ItemImages.findImage(item) != null || item.imageUrl != null) {
                val oldTocItem = tocItem
                setTocItem(item)
                if (oldTocItem == null || oldTocItem != item) {
                    onNewTocItem?.run()
                    log.debug("NEW TOC ITEM for %s: old=%s new=%s", tocSection.remoteid, oldTocItem?.id, item.id)
                    notifyObservers(SectionMessageType.NEW_TOC_ITEM, tocItem)
                }
                picked = true
            }
        } else {
            log.debug("item is not valid for picking as tocItem: %s", item)
        }
        return picked
    }

    fun isSameSection(other: Section): Boolean {
        return tocSection.remoteid == other.tocSection.remoteid
    }

    fun markUpdated(persistPending: Boolean) {
        updatedAtMillis = System.currentTimeMillis()
        this.persistPending = persistPending
    }

    /**
     * meta.modified is cleared at once, before the background saveSection runs. The items are
     * written directly, not through runInBackground, when persistPending is set.
     */
    fun save() {
        if (meta.modified) {
            log.debug("save section %s", this)
            AppManager.runInBackground {
                user.saveSection(this)
            }
            meta.modified = false
        }
        if (persistPending) {
            SectionDataCache.writeItems(this)
            persistPending = false
        }
    }

    fun notifyChanged() = markChanged()

    /**
     * Each call posts SectionUpdated on sectionEvents and then saves, so the meta is handed to the
     * user every time.
     */
    fun markChanged() {
        meta.modified = true
        sectionEvents.post(SectionEvent.SectionUpdated(this))
        save()
    }

    override fun toString(): String {
        return "Section[id=" + numericId +
                ", pos=" + position +
                ": service=" + service +
                ", sectionId=" + tocSection.remoteid +
                ", remoteId=" + tocSection.remoteid +
                ", title=" + displayTitle +
                ", nitems=" + items.size +
                ", meta=" + meta +
                ", observers=" + observers() +
                "]"
    }

    val isBoard: Boolean
        get() = tocSection.feedType == FEED_TYPE_BOARD

    val isBoardWithoutTopic: Boolean
        get() = tocSection.feedType == FEED_TYPE_BOARD && meta.rootTopic == null

    val isMagazine: Boolean
        get() = tocSection.feedType == FEED_TYPE_MAGAZINE

    val isTopic: Boolean
        get() = tocSection.feedType == FEED_TYPE_TOPIC

    /**
     * The display name unless it is null or empty, else the username.
     */
    val authorName: String?
        get() = if (!meta.authorDisplayName.isNullOrEmpty()) meta.authorDisplayName else meta.authorUsername

    val isProfile: Boolean
        get() = tocSection.feedType == FEED_TYPE_PROFILE

    val isFlipboardProfile: Boolean
        get() = isProfile && "flipboard" == service

    fun isOwnedBy(user: User): Boolean {
        return isUserId(user.userId)
    }

    /**
     * Null and the string 0 never match: with tocSection.userid of 0, isUserId of 0 is still
     * false.
     */
    fun isUserId(userId: String?): Boolean {
        return userId != null && userId != "0" && userId == tocSection.userid
    }

    /**
     * Handles three sidebar item types. A sidebar item replaces all groups with a copy of its own
     * and takes its profile link. A group item fills a matching group or waits as pending. EOS
     * retries the pending items, marks the sidebar complete, sends any held END_UPDATE when a
     * listener is given, and writes the groups to the cache. Other types are ignored.
     */
    fun setSidebarItem(item: FeedItem, listener: SectionUpdateListener?) {
        if (item.sidebarType == "sidebar") {
            sidebarGroups = ArrayList(item.groups)
            if (meta.profileSectionLink != item.profileSectionLink) {
                meta.profileSectionLink = item.profileSectionLink
                markChanged()
            }
            sidebarComplete = false
        } else if (item.sidebarType == "group") {
            val existing = findSidebarGroup(item)
            if (existing == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            for (pending in pendingSidebarItems) {
                findSidebarGroup(pending)
            }
            pendingSidebarItems.clear()
            notifyObservers(SectionMessageType.NEW_SIDEBAR_DATA, null)
            sidebarComplete = true
            if (waitingForSidebar && listener != null) {
                waitingForSidebar = false
                notifyObservers(SectionMessageType.END_UPDATE, listener.getRefreshParams())
            }
            SectionDataCache.writeSidebarGroups(this)
        }
    }

    // Replaces the items of the matching sidebar group with those of the given group item.
    private fun findSidebarGroup(newGroup: FeedItem): SidebarGroup? {
        // Any group item marks the sidebar incomplete until the next EOS.
        sidebarComplete = false
        val groups = sidebarGroups
        if (groups == null || groups.isEmpty()) {
            return null
        } else {
            // Groups are matched by groupId. The impression value is replaced only by a non-null
            // one.
            val group: SidebarGroup? = groups.firstOrNull { it.groupId == newGroup.groupId }
            if (group != null) {
                group.clearItems()
                group.addItems(newGroup.items)
                if (newGroup.impressionValue != null) {
                    group.setImpressionValue(newGroup.impressionValue)
                }
            }
            return group
        }
    }

    /**
     * The local list changes and CONTRIBUTORS_CHANGED goes out only on success, after the caller's
     * callback. A failure message is passed on to the caller's callback as it is.
     */
    fun removeContributor(magazineTarget: String, contributorToRemove: Commentary, callback: ResultCallback<Map<String, Any>>?) {
        AppManager.removeMagazineContributor(magazineTarget, contributorToRemove.userid, object : ResultCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                contributors?.remove(contributorToRemove)
                callback?.onSuccess(result)
                notifyObservers(SectionMessageType.CONTRIBUTORS_CHANGED, null)
            }

            override fun onFailure(msg: String) {
                callback?.onFailure(msg)
            }
        })
    }

    /**
     * Posted on the shared sectionEvents bus. markChanged posts SectionUpdated.
     */
    sealed class SectionEvent(@JvmField val section: Section) {
        class SectionCreated(section: Section) : SectionEvent(section)
        class SectionUpdated(section: Section) : SectionEvent(section)
    }

    /**
     * more is true for a next-page load and false for a refresh. The update listener posts
     * LoadStarted, then LoadItem for each item, then LoadCompleted or LoadFailed.
     */
    sealed class LoadState(@JvmField val more: Boolean) {
        class LoadMore(more: Boolean) : LoadState(more)

        class LoadStarted(more: Boolean) : LoadState(more)

        class LoadItem(more: Boolean, @JvmField val item: FeedItem) : LoadState(more)

        class LoadCompleted(more: Boolean) : LoadState(more)

        class LoadFailed(more: Boolean, private val error: Throwable?) : LoadState(more)
    }

    sealed class InviteAction {
        class InviteReceived(@JvmField val invite: Invite) : InviteAction()
    }

    /**
     * SerializedName lets Gson read public and private. toString returns the same key, which is
     * the form Meta.magazineVisibility stores.
     */
    enum class MagazineVisibility(val key: String) {
        @SerializedName("public")
        publicMagazine("public"),
        @SerializedName("private")
        privateMagazine("private");

        override fun toString(): String {
            return key
        }
    }

    /**
     * Each setter raises modified only on a real change, and the nullable ones ignore null, so a
     * value once set cannot be cleared through them. modified is transient, so Gson leaves it out
     * of the stored JSON.
     */
    class Meta : BaseJsonObject() {
        var noItemsText: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorUsername: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDisplayName: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var rootTopic: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var partnerId: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var contentService: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var campaignTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoDark: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var topicImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var profileSectionLink: FeedSectionLink? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Takes any string. isPublicMagazine compares it with the public key.
         */
        var magazineVisibility: String = MagazineVisibility.publicMagazine.toString()
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineContributorsCanInviteOthers: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var ecommerceCheckoutURL: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var shouldWaitForSidebar: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var numbered: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        @Transient var modified: Boolean = false
    }

    /**
     * endMessage marks the messages that end an update: RELOGIN, END_UPDATE and EXCEPTION.
     */
    enum class SectionMessageType(private val endMessage: Boolean) {
        IN_PROGRESS(false),
        NEW_TOC_ITEM(false),
        RELOGIN(true),
        END_UPDATE(true),
        EXCEPTION(true),
        NEW_COVER_ITEM(false),
        NEW_SIDEBAR_DATA(false),
        ACCEPT_INVITE(false),
        CONTRIBUTORS_CHANGED(false);

        fun isEndMessage(): Boolean {
            return endMessage
        }
    }

    /**
     * Keeps the state of one load at a time. onLoadingChanged must come first to reset the buffer,
     * then the items arrive, and onItemRemoved or onError ends the load.
     */
    inner class SectionUpdateListener : FeedItemListener {
        private var refreshing = false
        private var more = false
        private var pendingItems: MutableList<FeedItem> = ArrayList()

        override fun onLoadingChanged(isLoadingMore: Boolean) {
            more = isLoadingMore
            // A next-page load starts from a copy of the held items, so the new page is appended.
            // A refresh starts from an empty buffer.
            pendingItems = if (isLoadingMore) ArrayList(items) else ArrayList(30)
            if (!isLoadingMore) {
                endOfList = false
            }
            // Only a refresh looks for a new toc item among the incoming items.
            refreshing = !isLoadingMore
            log.debug("section %s: starting: more=%s, size = %d", displayTitle, isLoadingMore, pendingItems.size)
            if (DEBUG) {
                log.debug("existing items:\n   %s",
                        Format.join("\n   ", pendingItems, Format.Formatter<FeedItem> { it.toString() }))
            }
            updates.post(LoadState.LoadStarted(isLoadingMore))
        }

        override fun onItemLoaded(item: FeedItem) {
            if (item.isSidebar) {
                setSidebarItem(item, this)
            } else {
                if (DEBUG) {
                    log.debug("item %s", item.id)
                }
                pendingItems.add(item)
                if (refreshing) {
                    // The first item pickAsToc accepts ends the search for this refresh.
                    refreshing = !pickAsToc(item, null)
                }
                updates.post(LoadState.LoadItem(more, item))
            }
        }

        /**
         * Handles the closing item of a load. A relogin action clears the section and tells
         * observers, and a refresh action only raises refreshRequested. Without an action, the
         * buffered items replace the held ones. In every case LoadCompleted is posted, and
         * END_UPDATE is either sent or held for the sidebar.
         */
        override fun onItemRemoved(emptyItem: FeedItem) {
            if (emptyItem.action != null) {
                when {
                    emptyItem.action.equals("relogin") -> {
                        clearAll()
                        notifyObservers(SectionMessageType.RELOGIN, emptyItem.service)
                        reloginRequired = true
                    }
                    emptyItem.action.equals("refresh") -> {
                        refreshRequested = true
                    }
                }
            } else {
                val meta = meta
                if (emptyItem.noItemsText != null && emptyItem.noItemsText != meta.noItemsText) {
                    meta.noItemsText = emptyItem.noItemsText
                    markChanged()
                }
                log.debug("section %s: completed", displayTitle)
                addItems(items)
                setItems(pendingItems)
                log.info("END UPDATE: %s", emptyItem)

                // No further pages follow when the server says so or reports a no-items status
                // other than -1. An empty result then also drops the toc item.
                if (emptyItem.neverLoadMore || emptyItem.noItemStatus != -1) {
                    endOfList = true
                    if (!hasItems()) {
                        setTocItem(null)
                    }
                }
                // Only a refresh sets persistPending, so only then does the save below write the
                // items to the cache.
                if (!more) {
                    markUpdated(true)
                }
                save()
                // After a refresh of a non-empty cover stories section, CoverStoriesHelper.update
                // runs 100 ms later.
                if (!more && isCoverStories && hasItems()) {
                    AppManager.postDelayed(100L) {
                        CoverStoriesHelper.update(this@Section)
                    }
                }
            }

            updates.post(LoadState.LoadCompleted(more))
            // With shouldWaitForSidebar set and no EOS yet, END_UPDATE waits for setSidebarItem to
            // send it.
            if (!sidebarComplete && meta.shouldWaitForSidebar) {
                waitingForSidebar = true
            } else {
                notifyObservers(SectionMessageType.END_UPDATE, getRefreshParams())
            }
        }

        /**
         * refresh is true for a refresh and false for a next-page load.
         */
        fun getRefreshParams(): Map<String, Any> {
            val params = android.support.v4.util.ArrayMap<String, Any>()
            params.put("refresh", !more)
            return params
        }

        /**
         * The buffered items are dropped. Observers get EXCEPTION and then END_UPDATE before
         * LoadFailed goes on the updates bus.
         */
        override fun onError(e: Throwable) {
            log.warning("exception in section %s: %E", tocSection.remoteid, e)
            notifyObservers(SectionMessageType.EXCEPTION, e)
            notifyObservers(SectionMessageType.END_UPDATE, getRefreshParams())
            updates.post(LoadState.LoadFailed(more, e))
        }
    }

    companion object {
        const val PROMINENCE_STYLE_LOW = "low"
        const val PROMINENCE_STYLE_MEDIUM = "medium"
        @JvmField var COVER_STORIES_ID = "auth/flipboard/coverstories"
        const val NOTIFICATIONS_ID = "auth/flipboard/curator%2Fnotifications"
        @JvmField var LIKES_ID = "auth/flipboard/curator%2Flikes"
        const val CURATOR_LIKES_ID = "flipboard/curator%2Flikes"
        const val FLIPBOARD_USER_ID = "259206932"
        const val SHARED_WITH_YOU_ID = "auth/flipboard/curator/magazine/sharedwithyou"
        @JvmField var DEFAULT_SERVICE = "flipboard"
        const val FULL_CONTENT_GUIDE_ID = "synthetic/fullContentGuide"
        @JvmField var FEED_TYPE_BOARD = "board"
        @JvmField var FEED_TYPE_PROFILE = "profile"
        @JvmField var FEED_TYPE_MAGAZINE = "magazine"
        /** The feed type a magazine section is made with. */
        const val TYPE_MAGAZINE = "magazine"
        @JvmField var FEED_TYPE_TOPIC = "topic"
        /** No feed type: the server picks the feed by the section's remote id. */
        @JvmField var DEFAULT_FEED_TYPE: String? = null

        @JvmField var HIGH_DENSITY = "highDensity"
        @JvmField var LOW_DENSITY = "lowDensity"
        @JvmField var SMART_DENSITY = "smartDensity"

        private val DEBUG = false
        private val log: Log2 = Log2.create(Log2.MAIN, "section")
        internal var PROFILE_STYLE = "profile"
        internal var PAGEBOX_PROFILE_TYPE = "pageboxProfile"
        /**
         * One bus shared by every section.
         */
        val sectionEvents = EventBus<SectionEvent>()

        /**
         * The current user, read anew on each access.
         */
        private val user: User
            get() = AppManager.currentUser()

        @JvmStatic
        fun pickTocItem(section: Section) {
            for (item in section.items) {
                if (section.pickAsToc(item, null)) {
                    return
                }
            }
            if (section.tocItem != null) {
                section.setTocItem(null)
                section.notifyObservers(SectionMessageType.NEW_TOC_ITEM, null)
            }
        }

        @JvmStatic
        fun isMuted(item: FeedItem): Boolean {
            return AppManager.currentUser().isMuted(item)
        }

        @JvmStatic
        fun fromDrawerItem(item: ContentDrawerListItem?): Section? {
            if (item != null) {
                when (item.itemType) {
                    4 -> {
                        return Section(item as ConfigSection)
                    }
                    8 -> {
                        if ((item as SectionListItem).type == "feed") {
                            return Section(item as ContentDrawerListItemSection)
                        }
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun fromStore(dh: DatabaseRow): Section? {
            val descriptor = dh.getBytes("descriptor")
            if (descriptor != null) {
                try {
                    val ts = JsonParser.fromBytes(descriptor, TocSection::class.java)
                    if (ts != null) {
                        // a stored section without a remote id is rejected
                        checkNotNull(ts.remoteid)
                        val sect = Section(ts)
                        sect.position = dh.getInt("pos")
                        sect.numericId = dh.getInt("id")
                        return sect
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Prefers the user service's profile section remote id, then the user service's service,
         * then the account's service.
         */
        private fun resolveAccountRemoteId(account: Account): String {
            val us = account.userService
            val remoteId = if (us != null && us.profileSection != null) us.profileSection.remoteid else null
            return remoteId ?: account.userService?.service ?: account.service
        }
    }
}
