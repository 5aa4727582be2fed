/*
 * SectionUpdater fetches feed items from the server, either refreshing several sections in one
 * batched request or loading the next page of a single section. A response body is parsed into a
 * stream of FeedItem and filtered, and it stops after a resetUser meta message. handleItem then
 * routes each item to user-metadata handling, section-metadata handling, end-of-stream handling,
 * or the section's listener. A per-request UserStateUpdate collects a state revision or new-user
 * flag across items, and dispatchSyncState applies it only when the stream completes. Each section
 * is marked as updating before its request and unmarked in doAfterTerminate, and every log line is
 * tagged with an id from nextRequestId.
 */
package flipboard.service

import android.os.SystemClock
import flipboard.experiments.ExperimentManager
import flipboard.gui.section.StoryboardUtil
import flipboard.io.NetworkManager
import flipboard.io.SectionDataCache
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.toolbox.DataObservable
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.ToolboxUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardUtils
import flipboard.util.Log2
import flipboard.util.doOnStart
import flipboard.util.logThrowable
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import rx.Emitter
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

object SectionUpdater {

	/**
	 * Every log call below is guarded by log.enabled, so message strings are only built when
	 * logging is on.
	 */
	@JvmStatic
	val log: Log2 = Log2.create(Log2.DEFAULT, "updateFeed")

	@JvmStatic
	fun parseResponseBody(body: ResponseBody): Observable<FeedItem> {
		// The parser yields items from the byte stream as an iterator, so items can be emitted
		// while the body is still being read.
		val itemIterator = JsonParser.parseStream(body.byteStream(), FeedItem::class.java)
		// BUFFER backpressure queues items that arrive faster than subscribers consume them
		// instead of dropping them.
		val observable = ToolboxUtil.fromEmitter(Emitter.BackpressureMode.BUFFER, ItemIterator(itemIterator))
		return ToolboxUtil.prepareStream(observable)
	}

	/**
	 * Content type of the refresh request body, which carries the item=<id><hash> pairs built in
	 * refreshSections.
	 */
	private val formMediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")

	/**
	 * Changed only through nextRequestId, whose synchronization keeps ids unique when requests
	 * start on different threads.
	 */
	private var requestCounter = 1337L

	@JvmStatic
	private fun dispatchSyncState(requestId: Long, userStateUpdate: UserStateUpdate) {
		// A revision of 0 counts as none found, so a discovered revision takes priority over the
		// new-user flag. This runs only from doOnCompleted, so a stream that fails applies
		// neither.
		if (userStateUpdate.revision != 0) {
			if (log.enabled) log.info("[$requestId]     checking for new user state revision")
			FlipboardManager.instance.user.checkStateRevision(userStateUpdate.revision)
		} else if (userStateUpdate.newUserId && FlipboardManager.instance.user.isStateLoaded()) {
			if (log.enabled) log.info("[$requestId]     updating to new user ID in user state")
			// This is reached only when logged-out metadata supplied a new user ID and the user
			// state is already loaded.
			FlipboardManager.instance.user.applyUpdate(null)
		}
	}

	@JvmStatic
	private fun shouldProcessItem(requestId: Long, item: FeedItem?): Boolean {
		// Skipped items return false after logging. In refreshSections, abbreviated items with a
		// cached match have already been swapped in, so only unmatched abbreviated items reach the
		// type == null case.
		when {
			item == null -> if (log.enabled) log.info("[$requestId]     skipping item (item is null)")
			item.type == null -> if (log.enabled) log.info("[$requestId]     skipping item (item has no type, may be the end-of-stream item)")
			item.isSidebar && item.sidebarType == "group" && item.items == null -> {
				if (log.enabled) log.info("[$requestId]     skipping item (item is a sidebar group, but has no child items)")
			}
			else -> return true
		}
		return false
	}

	@JvmStatic
	fun isNetworkError(e: Throwable): Boolean {
		// HttpException is included, so server error statuses are treated like connectivity
		// failures and are logged only when LogUpdateFeedFailuresCausedByNetworkErrors is set.
		when (e) {
			is HttpException,
			is UnknownHostException,
			is SocketException,
			is SocketTimeoutException,
			is SSLException -> return true
		}
		return false
	}

	@JvmStatic
	private fun processItem(
		requestId: Long,
		item: FeedItem,
		section: Section,
		listener: FeedItemListener,
		userStateUpdate: UserStateUpdate
	) {
		// This is the refresh path, so isLoadMore is false and an end-of-stream item clears
		// section.refreshRequested.
		handleItem(requestId, item, section, false, listener, userStateUpdate)
	}

	@JvmStatic
	private fun handleResetUser(requestId: Long, item: FeedItem): Boolean {
		// The type match ignores case and the action must equal "resetUser" exactly.
		val isResetMessage = ToolboxUtil.textEquals(item.type, "meta", false)
				&& item.action == "resetUser"

		if (isResetMessage) {
			if (log.enabled) log.info("[$requestId]     resetting user")
			FlipboardManager.log.warning("User reset by flap")
			logThrowable(IllegalStateException("User reset by flap"), FlipboardUtils.Severity.WARNING, null)
			FlipboardManager.postToMainThread(ClearActivityAction)
		}
		// Used with takeUntil, so the reset item itself is still emitted and handled, and then the
		// stream completes and drops every later item.
		return isResetMessage
	}

	/**
	 * Post-increment, so the first request is tagged with the counter's starting value.
	 */
	@Synchronized
	private fun nextRequestId() = requestCounter++

	@JvmStatic
	fun refreshSection(
		section: Section,
		wasAutoRefresh: Boolean,
		paginationMode: Int = -1,
		usageExtras: Map<String, String>? = null
	): Boolean =
		refreshSections(listOf(section), wasAutoRefresh, paginationMode, null, usageExtras)

	/**
	 * Returns false when the refresh is aborted (restricted network, an auto-refresh with
	 * on-demand mobile data, or no updatable sections), and true once the requests are subscribed.
	 * Items arrive asynchronously through each section's listener.
	 */
	@JvmStatic
	fun refreshSections(
		sectionsToUpdate: Collection<Section>,
		wasAutoRefresh: Boolean,
		paginationMode: Int = -1,
		skip: List<Section>? = null,
		usageExtras: Map<String, String>? = null,
		delegate: DataObservable<Section, Section.SectionMessageType, Any?>? = null
	): Boolean {

		val requestId = nextRequestId()

		if (log.enabled) log.info("[$requestId] >> REFRESH BEGIN")

		val shouldUpdate = NetworkManager.isUnrestrictedNetwork
		if (!shouldUpdate) {
			if (log.enabled) {
				val connected = NetworkManager.isNetworkAvailable
				val restricted = NetworkManager.isRestrictedState
				log.info("[$requestId] << REFRESH END (aborted, network unavailable, connected=$connected, paused=$restricted)")
			}
			return false
		}

		// Only automatic refreshes respect the on-demand mobile setting, so a user-triggered
		// refresh still proceeds.
		if (wasAutoRefresh && NetworkManager.isOnDemandMobileOnly) {
			if (log.enabled) log.info("[$requestId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
			return false
		}

		// discard sections that don't need updating
		val updatableSections = ArrayList(sectionsToUpdate.filter { canUpdateSection(requestId, it, false) })
		// Sections rejected by canUpdateSection are dropped silently apart from logging. If none
		// are left, no request is made.
		if (updatableSections.isEmpty()) {
			if (log.enabled) log.info("[$requestId] << REFRESH END (no sections to refresh)")
			return false
		}

		// key the sections by remote ID
		val updateRequestIdSections = updatableSections.associateBy(Section::remoteId)

		// comma-separated list of section IDs for the request
		val sectionUpdateIds = updateRequestIdSections.keys.joinToString(",")
		// fall back to the configured item count
		val effectivePaginationMode = if (paginationMode < 0) AppConfig.get().FeedFetchInitialItemCount.toInt() else paginationMode
		// comma-separated list of section IDs to skip
		val skipIds = skip?.joinToString(",") { it.tocSection.remoteid }

		// existing items by ID, used to expand abbreviated items in the response
		val existingSectionItems = mutableMapOf<String, FeedItem?>()
		// associateBy keeps the last section for a duplicated remoteId, so only that section is
		// refreshed and receives items.
		for (section in updateRequestIdSections.values) {
			if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $effectivePaginationMode, remote ID: ${section.remoteId}")
			if (delegate != null) section.addObserver(delegate)

			section.wasActive = false
			section.setUpdateInProgress(true)
			// syncTime uses elapsedRealtime, a monotonic clock unaffected by wall-clock changes.
			section.syncTime = SystemClock.elapsedRealtime()

			// At most the effective limit of cached items with ids is offered per section. With a
			// limit of 20 and 30 cached items, only the first 20 are sent. A later section with
			// the same item id overwrites the map entry.
			for (item in section.items.filter { it.id != null }.take(effectivePaginationMode)) {
				existingSectionItems[item.id!!] = item
			}
		}

		// existing items are sent as item=<id><unsigned hash code> values
		val sectionsBody = if (existingSectionItems.isNotEmpty()) {
			// The hash is masked to an unsigned 32-bit value, so for id "x" a hash of -2 is sent
			// as "x4294967294" and the body reads "item=x4294967294&item=...". With no cached
			// items the body is empty.
			existingSectionItems.values.joinToString(separator = "&item=", prefix = "item=") { item ->
				item!!.id + (item.getHashCode().toLong() and 0xFFFFFFFFL)
			}.toByteArray(Charsets.UTF_8)
		} else ByteArray(0)

		val requestBody = RequestBody.create(formMediaType, sectionsBody)
		val userStateUpdate = UserStateUpdate()

		val provider = FlapRequests.client
		// One request covers all sections, and its items are later split by sectionID. cache() at
		// the end makes the per-section subscriptions share a single network call and a single run
		// of the completion and terminate actions.
		val feedObservable = ToolboxUtil.prepare(provider.refreshFeeds(
			sectionUpdateIds,
			wasAutoRefresh,
			effectivePaginationMode,
			skipIds,
			usageExtras?.get("apic"),
			usageExtras?.get("apiv"),
			usageExtras?.get("apit"),
			requestBody
		)).flatMap(Func1 { responseBody: ResponseBody -> parseResponseBody(responseBody) }).map(Func1 { abbreviatedItem: FeedItem? ->
			val newId = abbreviatedItem?.id
			// An item with an id but no type is an abbreviated reference to an item the client
			// sent. It is replaced by the cached item with that id, and if there is no match it
			// passes through and shouldProcessItem then drops it.
			if (newId != null && abbreviatedItem?.type == null) {
				val existingItem = existingSectionItems[newId]
				if (existingItem != null) {
					if (log.enabled) log.info("[$requestId]     swapping abbreviated item for existing item ($newId)")
					existingItem
				} else {
					if (log.enabled) log.info("[$requestId]     couldn't find existing item match for abbreviated item ($newId)")
					abbreviatedItem
				}
			} else {
				abbreviatedItem
			}
		}).filter(Func1 { item: FeedItem? ->
			shouldProcessItem(requestId, item)
		}).takeUntil(Func1 { item: FeedItem? ->
			handleResetUser(requestId, item!!)
		}).doOnCompleted(Action0 {
			// Runs once for the shared stream, after items for every section have been handled, so
			// the collected user state is applied a single time.
			dispatchSyncState(requestId, userStateUpdate)
		}).doAfterTerminate(Action0 {
			if (log.enabled) log.info("[$requestId] << REFRESH END (all section refreshes completed!)")
			// Runs on completion or error, so the user is synced after every refresh that reached
			// the server call.
			FlipboardManager.instance.user.sync()
		}).cache()

		// Each section subscribes to the cached stream, filtered to items whose sectionID equals
		// its remote ID. The first subscription starts the request and later ones replay what is
		// cached.
		for ((updateRequestId, section) in updateRequestIdSections) {
			val listener = section.createListener()

			doOnStart(feedObservable.filter(Func1 { item: FeedItem? ->
				item!!.sectionID == updateRequestId
			}).doOnSubscribe(Action0 {
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: FETCH_TRIGGERED")
				// Posting LoadMore(false) marks this as a refresh rather than a page load.
				section.updates.post(Section.LoadState.LoadMore(false))
			})) {
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: FETCH_STARTED")
				// The block passed to doOnStart reports that loading began, with false again
				// meaning refresh.
				listener.onLoadingChanged(false)
			}.doOnNext(Action1 { item: FeedItem? ->
				processItem(requestId, item!!, section, listener, userStateUpdate)
			}).doOnError(Action1 { e: Throwable ->
				val shouldLog = AppConfig.get().LogUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(e)
				if (shouldLog) {
					val message = "wasAutoRefresh=$wasAutoRefresh\nlimit=$effectivePaginationMode\nsectionId=${section.tocSection.remoteid}\nupdateId=$updateRequestId\nsectionUpdateIds=$sectionUpdateIds"
					logThrowable(IllegalStateException("Feed refresh failed", e), FlipboardUtils.Severity.WARNING, message)
				}
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: EXCEPTION")
				listener.onError(e)
			}).doAfterTerminate(Action0 {
				// Each section clears its in-progress state and override id when its own filtered
				// stream terminates, whether it succeeded or failed.
				section.overrideSectionId = null
				section.setUpdateInProgress(false)
			}).subscribe(ObserverAdapter())
		}

		return true
	}

	@JvmStatic
	fun refreshSections(sectionsToUpdate: Collection<Section>, wasAutoRefresh: Boolean): Boolean {
		return refreshSections(sectionsToUpdate, wasAutoRefresh, -1)
	}

	@JvmStatic
	fun refreshSectionWithLimit(section: Section, limit: Int) =
		refreshSection(section, false, limit)

	@JvmStatic
	fun refreshSection(section: Section, wasAutoRefresh: Boolean) =
		refreshSection(section, wasAutoRefresh, -1)

	@JvmStatic
	fun loadMore(section: Section) {
		loadMoreFromItems(section)
	}

	/**
	 * This method will load additional items to the Section specified in the parameters. It uses the nextPageKey of
	 * the last item in the section's items that has one and calls [loadMorePage].
	 *
	 * In some cases a simple load with a previously known pageKey may be necessary. In this case call [loadMorePage]
	 * directly.
	 *
	 * @see loadMorePage
	 */
	@JvmStatic
	fun loadMoreFromItems(section: Section) {
		// Takes the page key of the last item that has one. For items a(k1), b(none), c(k2),
		// d(none), reversing gives d, c, b, a and the result is k2. With no keys it is null, and
		// loadMorePage then aborts.
		val pageKey = section.items.reversed().mapNotNull { it.nextPageKey }.firstOrNull()
		loadMorePage(section, pageKey, null)
	}

	/**
	 * Loads items with a server API instructing to return items after the provided pageKey. Desired limit of
	 * items is using the AppConfig.get().FeedFetchLoadMoreItemCount value.
	 *
	 * @param section The section we want to load more items for.
	 * @param pageKey The pageKey to request new items from. This key is normally provided by FeedItem.nextPageKey.
	 * @param usageExtras The usageExtras to attach to the request.
	 * @see loadMoreFromItems
	 */
	@JvmStatic
	fun loadMorePage(section: Section, pageKey: String?, usageExtras: Map<String, String>?) {
		// Checks run in order and the first failing one aborts: network, a blank page key, a
		// server-requested refresh, then canUpdateSection. Unlike refresh, there is no on-demand
		// mobile check.
		val requestId = nextRequestId()

		if (log.enabled) log.info("[$requestId] >> LOAD-MORE BEGIN")

		val shouldAbort = when {
			!NetworkManager.isUnrestrictedNetwork -> {
				if (log.enabled) {
					val connected = NetworkManager.isNetworkAvailable
					val restricted = NetworkManager.isRestrictedState
					val message = "<< LOAD-MORE END (aborted, network unavailable, connected=$connected, paused=$restricted)"
					log.info("[$requestId] $message")
				}
				true
			}
			pageKey.isNullOrBlank() -> {
				if (log.enabled) {
					log.info("[$requestId] << LOAD-MORE END (aborted, pageKey is null or blank)")
				}
				true
			}
			section.refreshRequested -> {
				if (log.enabled) {
					log.info("[$requestId] << LOAD-MORE END (aborted, section refresh is required by server)")
				}
				true
			}
			// With isLoadMore true, canUpdateSection also rejects a section that has reached the
			// end of its list.
			!canUpdateSection(requestId, section, true) -> {
				if (log.enabled) log.info("[$requestId] << LOAD-MORE END (no sections to load more)")
				true
			}
			else -> false
		}
		if (shouldAbort) return

		if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] loading more for section, pageKey: $pageKey, remote ID: ${section.remoteId}")

		val listener = section.createListener()

		section.wasActive = false
		section.setUpdateInProgress(true)

		val paginationDesiredLimit = AppConfig.get().FeedFetchLoadMoreItemCount.toInt()
		// The page key is URL-encoded before it is handed to the API, and the encoded form is also
		// what gets logged on failure.
		val paginationEncodedKey = UrlUtil.encode(pageKey)
		val userStateUpdate = UserStateUpdate()

		val provider = FlapRequests.client
		// Unlike refresh, there is no abbreviated-item swap and no sectionID filter, so every
		// surviving item is delivered to this section.
		doOnStart(ToolboxUtil.prepare(provider.loadMoreForFeed(
			section.remoteId,
			paginationDesiredLimit,
			paginationEncodedKey,
			usageExtras?.get("apic"),
			usageExtras?.get("apiv"),
			usageExtras?.get("apit")
		)).flatMap(Func1 { responseBody: ResponseBody -> parseResponseBody(responseBody) }).filter(Func1 { item: FeedItem? ->
			shouldProcessItem(requestId, item)
		}).takeUntil(Func1 { item: FeedItem? ->
			handleResetUser(requestId, item!!)
		}).doOnSubscribe(Action0 {
			if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: FETCH_TRIGGERED")
			// LoadMore(true) marks this as a page load, matching onLoadingChanged(true) below.
			section.updates.post(Section.LoadState.LoadMore(true))
		})) {
			if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: FETCH_STARTED")
			listener.onLoadingChanged(true)
		}.doOnNext(Action1 { item: FeedItem? ->
			dispatchItem(requestId, item!!, section, listener, userStateUpdate)
		}).doOnCompleted(Action0 {
			// State is applied only when the stream completes, not after an error.
			dispatchSyncState(requestId, userStateUpdate)
		}).doOnError(Action1 { e: Throwable ->
			val shouldLog = AppConfig.get().LogUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(e)
			if (shouldLog) {
				val message = "limit=$paginationDesiredLimit\npageKey=$paginationEncodedKey\nsectionId=${section.tocSection.remoteid}"
				logThrowable(IllegalStateException("Feed load-more failed", e), FlipboardUtils.Severity.WARNING, message)
			}
			if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: EXCEPTION")
			listener.onError(e)
		}).doAfterTerminate(Action0 {
			// Cleanup and user sync run whether the load succeeded or failed, so the section never
			// stays marked as updating.
			if (log.enabled) log.info("[$requestId] << LOAD-MORE END (section load-more completed!)")
			section.overrideSectionId = null
			section.setUpdateInProgress(false)
			FlipboardManager.instance.user.sync()
		}).subscribe(ObserverAdapter())
	}

	@JvmStatic
	private fun canUpdateSection(requestId: Long, section: Section, isLoadMore: Boolean): Boolean {
		// Reasons are checked in order and only the first matching one is logged. Every case
		// except else falls through to return false.
		when {
			section.synthetic -> {
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] skipping section (section is synthetically created on the client; it should never be updated)")
			}
			section.updating.get() -> {
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] skipping section (another update request for this section is already in progress)")
			}
			isLoadMore && section.endOfList -> {
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] skipping section (trying to load more items, but already reached end of feed)")
				// Only this case also resets wasActive, for a load-more request on a section
				// already at its end.
				section.wasActive = false
			}
			// Sections backed by a configured service are updated only while the user is logged in
			// to that service.
			FlipboardManager.hasConfigService(section.tocSection.remoteid) && !FlipboardManager.instance.user.isLoggedInToService(section.tocSection.remoteid) -> {
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] skipping section (not logged in to section's service account)")
			}
			else -> return true
		}

		return false
	}

	@JvmStatic
	private fun dispatchItem(
		requestId: Long,
		item: FeedItem,
		section: Section,
		listener: FeedItemListener,
		userStateUpdate: UserStateUpdate
	) {
		handleItem(requestId, item, section, true, listener, userStateUpdate)
	}

	@JvmStatic
	private fun handleItem(
		requestId: Long,
		item: FeedItem,
		section: Section,
		isLoadMore: Boolean,
		listener: FeedItemListener,
		userStateUpdate: UserStateUpdate
	) {
		// Items fall into three groups: user metadata, meta messages (invites, end-of-stream,
		// section metadata) and ordinary content items. Only content items reach
		// listener.onItemLoaded.
		if (item.isType("userMetadata")) {
			if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] processing user meta data")

			val userServices = item.user
			if (userServices != null) {
				// logged in: record the state revision and update the user's services
				if (FlipboardManager.instance.user.isLoggedIn()) {
					val revisions = userServices.stateRevisions
					if (revisions?.user != null) {
						// The revision string is parsed with Integer.parseInt. A non-numeric value
						// throws inside doOnNext, which ends the stream with an error.
						userStateUpdate.revision = Integer.parseInt(revisions.user)

						if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] processing user meta data - discovered new user state revision")
					}
					FlipboardManager.instance.user.updateServices(userServices.myServices, userServices.myReadLaterServices)

				} else if (userServices.userid > 0) {
					if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] processing user meta data - found new user ID: ${userServices.userid}")

					FlipboardManager.instance.user.updateUserId(userServices.userid.toString())
					userStateUpdate.newUserId = true
				}

				// apply experiments
				ExperimentManager.setServerExperiments(userServices.experiments)
			}

		} else if (ToolboxUtil.textEquals(item.type, "meta", false)) {
			// The invite is acted on only when both the token and the target magazine are present.
			// It is reported as a usage event, to section observers and on inviteEvents.
			item.invite?.takeIf { it.inviteToken != null && it.magazineTarget != null }?.let { invite ->
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] processing magazine contributor invite")
				UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
					.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
					.set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
					.submit()
				section.notifyObservers(Section.SectionMessageType.ACCEPT_INVITE, invite)
				section.inviteEvents.onNext(Section.InviteAction.InviteReceived(invite))
			}

			if (item.getEOS()) {
				// end of section message

				// a completed refresh clears the server's refresh request
				if (!isLoadMore) {
					section.refreshRequested = false
				}
				if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: FETCH_ENDED")

				// The end-of-stream item is passed to onItemRemoved rather than onItemLoaded.
				listener.onItemRemoved(item)

			} else {
				// meta data message with the section metadata
				val feedSection: FeedSection? = item.section
				if (feedSection != null) {
					val toc = section.tocSection
					// If the server reports a different remote id, the section's cached data is
					// cleared before the table-of-contents entry takes the new id.
					if (feedSection.remoteid != null && toc.remoteid != feedSection.remoteid) {
						SectionDataCache.clear(section)
					}

					FlipboardManager.instance.user.applyUpdate(object : SectionManager.Updater {
						override fun update(): Boolean {
							// Nullable server fields overwrite only when present, while _private
							// and isBlockingAuthor are always copied. Once dirty is true, the ||
							// skips later comparisons but every assignment still runs. The return
							// value says whether anything changed.
							var dirty = false
							feedSection.remoteid?.let {
								dirty = dirty || toc.remoteid != it
								toc.remoteid = it
							}
							dirty = dirty || toc.get_private() != feedSection._private
							toc.set_private(feedSection._private)
							feedSection.service?.let {
								dirty = dirty || toc.service != it
								toc.service = it
							}
							dirty = dirty || toc.isBlockingAuthor != feedSection.isBlockingAuthor
							toc.isBlockingAuthor = feedSection.isBlockingAuthor
							feedSection.title?.let {
								dirty = dirty || toc.title != it
								toc.title = it
							}
							feedSection.description?.let {
								dirty = dirty || toc.description != it
								toc.description = it
							}
							feedSection.image?.let {
								dirty = dirty || toc.imageUrl != it
								toc.imageUrl = it
							}
							feedSection.userid?.let {
								dirty = dirty || toc.userid != it
								toc.userid = it
							}
							feedSection.feedType?.let {
								dirty = dirty || toc.feedType != it
								toc.feedType = it
							}
							return dirty
						}
					})

					// These fields are replaced even with null values. Only magazineVisibility
					// keeps its old value when the server omits it.
					section.meta2.apply {
						mastheadLogoLight = feedSection.mastheadLogoLight
						mastheadLogoDark = feedSection.mastheadLogoDark
						numbered = feedSection.enumerated
						topicImage = feedSection.brick
						magazineContributorsCanInviteOthers = feedSection.magazineContributorsCanInviteOthers
						contentService = feedSection.contentService
						shouldWaitForSidebar = feedSection.shouldWaitForSidebar
						partnerId = feedSection.partnerId
						ecommerceCheckoutURL = feedSection.ecommerceCheckoutURL
						campaignTarget = feedSection.campaignTarget
						authorDisplayName = feedSection.authorDisplayName
						authorUsername = feedSection.authorUsername
						magazineTarget = feedSection.magazineTarget
						feedSection.magazineVisibility?.let { magazineVisibility = it }
					}
					section.styleName = feedSection.noContentDisplayStyle
					feedSection.contributors?.let { section.contributors = it.toMutableList() }
					// Saved after the metadata, style and contributors are updated, so all of them
					// are persisted together.
					section.save()
				}
			}

		} else {
			// Children are prepared before offline URLs are computed and before the listener sees
			// the item.
			prepareItem(item)
			item.urlsToPrepareForMinimalOffline = ItemResolver.urlsForOffline(item, false)

			if (log.enabled) log.info("[$requestId]     [${section.displayTitle}] section event: NEW_ITEM (${item.id})")

			listener.onItemLoaded(item)
		}
	}

	/**
	 * Gets an item ready for display: group and album children are copied and prepared recursively, other items
	 * get a blank excerpt cleared and their plain and stripped excerpt text computed.
	 */
	private fun prepareItem(item: FeedItem) {
		val safeItems = item.items
		if (safeItems != null && (item.isGroup || item.isAlbum)) {
			// Group and album children are replaced with a new list built by toList before the
			// storyboard step and recursion.
			item.items = safeItems.toList()
			if (item.isStoryBoard) {
				StoryboardUtil.prepare(item)
			}
			for (childItem in item.items.orEmpty()) {
				prepareItem(childItem)
			}
		} else {
			val excerptText = item.excerptText
			if (excerptText != null && excerptText.isBlank()) {
				item.excerptText = null
			}
			// Both values are evaluated and their results discarded, so whatever work they perform
			// happens now rather than when the item is displayed.
			item.getPlainText()
			item.strippedExcerptText
		}
	}
}
