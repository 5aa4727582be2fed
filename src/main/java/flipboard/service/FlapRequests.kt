/*
 * Builds a Retrofit client for the Flipboard server and wraps its calls as RxJava Observables that
 * do extra work around each request. The lazily built client uses the shared OkHttp client plus
 * two interceptors. One appends version, device, locale, language and screen-size query
 * parameters. The other adds user and job identifiers and fills the {uid} path segment. Most
 * wrappers pass through ObservableUtil.ioToMain, then map, filter or flatten the responses, and
 * several write results back into sections, feed items or the activity as side effects. The board,
 * magazine and all-boards fetches return the client's observable without ioToMain, so the caller
 * picks the threads.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import android.util.Pair
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.io.NetworkManager
import flipboard.json.JsonParser
import flipboard.json.ResponseConverterFactory
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.settings.Facebook
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.rx.FlattenFunc
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils
import flipboard.util.FlipboardUtils
import flipboard.util.UploadableImage
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.functions.Action1
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Observable wrappers around the calls of the [FlapNetwork] API.
 */
object FlapRequests {

    /**
     * The base URL comes from the "server_baseurl" preference. If HttpUrl.parse rejects it, a
     * toast is shown and the production URL is used instead. The builder is returned unbuilt, so
     * callers can still change it before building.
     */
    @JvmStatic
    fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        builder.client(client)
        var baseUrl = FlipboardManager.instance.preferences.getString("server_baseurl", "https://fbprod.flipboard.com")!!
        if (HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(AppInfo.app, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show()
            baseUrl = "https://fbprod.flipboard.com"
        }
        // Retrofit rejects a base URL that does not end in "/", so a stored value without the
        // trailing slash gets one appended here.
        builder.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
        builder.addConverterFactory(ResponseConverterFactory())
        return builder
    }

    /**
     * The interceptors are exposed as plain Interceptor values so other client builders can reuse
     * them. fetchStaticFileWithCache reuses the params and tracking interceptors below.
     */
    @JvmStatic
    val paramsInterceptor: Interceptor = ParamsInterceptor

    @JvmStatic
    val userIdInterceptor: Interceptor = UserIdInterceptor

    @JvmStatic
    val trackingInterceptor: Interceptor = TrackingInterceptor

    /**
     * Because the client is lazy, it is built once, on first access. The base-URL preference is
     * read only at that moment, so later changes to it do not reach this client. Interceptors run
     * in the order they were added: the params interceptor runs before the user-id interceptor.
     */
    @JvmStatic
    val client: FlapNetwork by lazy {
        // The interceptors fill in the {uid} path segment and add the common parameters.
        val httpClient = NetworkManager.instance.httpClient.newBuilder().addInterceptor(paramsInterceptor).addInterceptor(userIdInterceptor).build()
        createRetrofitBuilder(httpClient).build().create(FlapNetwork::class.java)
    }

    /**
     * Returns the same lazily built instance as client.
     */
    @JvmStatic
    fun getClient2(): FlapNetwork = client

    @JvmStatic
    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        // Each element of the response's stream is emitted on its own, and elements with no search
        // result items are dropped. A search with no hits therefore completes without emitting
        // anything.
        return ObservableUtil.ioToMain(client.sectionSearchByType(searchQuery, searchType))
                .map { it.stream }
                .flatMap(FlattenFunc<SectionSearchResponse>())
                .filter { !it.searchResultItems.isEmpty() }
    }

    @JvmStatic
    fun uploadImage(imageToUpload: UploadableImage): Observable<String> {
        // The image is turned into a request body inside flatMap, so toRequestBody runs when the
        // chain is subscribed rather than when this method is called.
        return ObservableUtil.ioToMain(Observable.just(imageToUpload))
                .flatMap { client.uploadImage(it.toRequestBody()) }
                .map(FlapObjectResult<String>::result)
    }

    @JvmStatic
    fun shortenSection2(activity: FlipboardActivity, sectionId: String, sectionTitle: String?, coverImageUrl: String?, inviteToContribute: Boolean): Observable<Pair<String, String>> {
        // The share flag is sent as the string "inviteToContribute", or as null when inviting is
        // off. The emitted Pair holds the shortened link and the given title, and the title may be
        // null.
        return ObservableUtil.ioOnly(ObservableUtil.ioToMain(client.shortenSection(sectionId, sectionTitle, coverImageUrl, if (inviteToContribute) "inviteToContribute" else null))
                .map { Pair<String, String>(it.result, sectionTitle) })
                .doOnError {
                    // On any failure a generic share-error dialog is shown on the activity. The
                    // error is still passed on to the subscriber, and the chain is then bound to
                    // the activity's lifecycle.
                    val dialogFragment = AlertDialogFragment()
                    dialogFragment.setMessage(R.string.share_error_generic)
                    dialogFragment.setPositiveButton(R.string.ok_button)
                    dialogFragment.show(activity.supportFragmentManager, "error")
                }
                .compose(activity.lifecycleBinder.bindTransformer<Pair<String, String>>())
    }

    @JvmStatic
    fun shortenUrl(activity: FlipboardActivity, url: String): Observable<ShortenURLResponse> {
        // If no response arrives within 10 seconds, the chain errors. The stack trace is printed
        // and the error still reaches the subscriber.
        return ObservableUtil.ioOnly(ObservableUtil.ioToMain(client.shortenURL(url))
                .timeout(10, TimeUnit.SECONDS)
                .doOnError { it.printStackTrace() }
                .doOnNext {
                    if (it.success && activity != null) {
                        // A successful short link is stored on the activity under this extra key.
                        activity.putString("flipboard.extra.reference.link", it.result)
                    }
                })
                .compose(activity.lifecycleBinder.bindTransformer<ShortenURLResponse>())
    }

    @JvmStatic
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        // Uses the same 10-second timeout as shortenUrl. Unlike shortenUrl, it is not bound to any
        // lifecycle.
        return ObservableUtil.ioToMain(client.lengthenURL(url))
                .timeout(10, TimeUnit.SECONDS)
                .doOnError { it.printStackTrace() }
    }

    @JvmStatic
    fun fetchCommentary(vararg items: FeedItem): Observable<List<CommentaryResult.Item>> {
        // An empty argument list makes no request and emits a single null list.
        if (items.isEmpty()) {
            return Observable.just<List<CommentaryResult.Item>>(null)
        }// short-circuit if param list is empty

        // All activity ids of the items and of their crossposts go into one request, and the map
        // lets each returned commentary be routed back to its item. For example, an item A with
        // crossposts B and C sends ids [a, b, c]. If an id appears twice, the map keeps the later
        // item but the list sends the id twice.
        val activityMap = ArrayMap<String, FeedItem>()
        val activityIds = ArrayList<String>()
        (0 .. items.size - 1).forEach { index ->
            val item = items[index]
            val id = item.itemActivityId
            if (id != null) {
                activityMap[id] = item
                activityIds.add(id)
            }
            val crossposts = item.crossPosts
            if (crossposts != null) {
                for (crosspost in crossposts) {
                    val cp_id = crosspost.itemActivityId
                    if (cp_id != null) {
                        activityMap[cp_id] = crosspost
                        activityIds.add(cp_id)
                    }
                }
            }
        }
        // If the response is unsuccessful, it is filtered out, so toList still emits, but an empty
        // list.
        return ObservableUtil.ioToMain(client.commentary(activityIds, true as Boolean?))
                .filter { it.success }
                .flatMap { Observable.from(it.items) }
                .doOnNext {
                    val itemActivity = activityMap[it.id]
                    // Commentary whose id matches no requested item is skipped. The matching item
                    // is updated before the full list is emitted.
                    itemActivity?.setNewCommentary(it, true)
                }
                .toList()
    }

    @JvmStatic
    fun flagComment2(section: Section, item: FeedItem, commentId: String, type: String): Observable<FlipboardBaseResponse> {
        val itemId = item.socialId
        val referenceUrlString = item.sourceURL
        // The item's own report section is preferred. The section's TOC remote id is used only
        // when the item has none.
        var sectionIdForFlag = item.sectionIdToReportWhenFlagged
        if (sectionIdForFlag == null) {
            sectionIdForFlag = section.tocSection.remoteid
        }
        return ObservableUtil.ioToMain(client.flagComment(itemId, sectionIdForFlag, referenceUrlString, type, commentId))
    }

    @JvmStatic
    fun fetchStaticFile2(fileName: String, conditionalClientId: String?, conditionalSystemId: String?): Observable<retrofit2.Response<ResponseBody>> {
        var language: String? = null
        var locale: String? = null
        // Only contentGuide.json carries the stored content-guide language and locale. Every other
        // file sends null for both.
        if ("contentGuide.json" == fileName) {
            language = FlipboardManager.instance.preferences.getString("content_guide_language", null)
            locale = FlipboardManager.instance.preferences.getString("content_guide_locale", null)
        }
        // The Retrofit Call is wrapped and executed inside map, so the blocking execute happens
        // when the chain is subscribed, not in the caller. An exception thrown in doOnNext becomes
        // the observable's error.
        return ObservableUtil.ioToMain (Observable.just(client.fetchStaticFile(fileName, conditionalClientId, conditionalSystemId, language, locale)))
                .map { it.execute() }
                .doOnNext { response ->
                    // 418: the service is down for maintenance, which WatchedFile tells its listeners.
                    if (response.code() == 418) {
                        throw FlapApi.ServiceDownException()
                    }
                    // A 304 is let through as a normal emission, so callers that sent conditional
                    // ids get the response and can treat its content as unchanged.
                    if (!response.isSuccessful && response.code() != 304) {
                        throw IOException(response.message())
                    }
                }
    }

    @JvmStatic
    fun fetchStaticFileWithCache(filePath: String, conditionalClientId: String?, conditionalSystemId: String?): Observable<Response> {
        // The two ids become the HTTP conditional headers If-None-Match and If-Modified-Since, and
        // each is sent only when it is not null.
        val requestBuilder = Request.Builder()
        if (conditionalClientId != null) {
            requestBuilder.header("If-None-Match", conditionalClientId)
        }
        if (conditionalSystemId != null) {
            requestBuilder.header("If-Modified-Since", conditionalSystemId)
        }
        // filePath is used as a full URL, not resolved against the Retrofit base URL.
        requestBuilder.url(filePath)
        // A new client is built on every call, with the params and tracking interceptors but not
        // the user-id interceptor, so these requests carry no user, udid or job parameters. The
        // raw OkHttp Response is emitted.
        val clientBuilder = NetworkManager.instance.httpClient.newBuilder()
        val interceptors = clientBuilder.interceptors()
        interceptors.add(paramsInterceptor)
        interceptors.add(trackingInterceptor)
        return ObservableUtil.ioToMain(Observable.just(clientBuilder.build().newCall(requestBuilder.build())))
                .map { it.execute() }
    }

    @JvmStatic
    fun fetchBoardInfo(section: Section) =
        client.getBoardInfo(section.boardId).doOnNext {
            val meta = section.meta2
            // first() throws when results is empty, and that throw becomes the observable's error.
            val boardInfo = it.results.first()
            val rootTopic = if (boardInfo.rootTopic!= null) boardInfo.rootTopic!!.remoteid else null
            // The section is notified only when the board's root-topic remote id differs from the
            // stored one. If the board has no root topic but meta holds one, meta is cleared and
            // listeners are notified.
            if (rootTopic != meta.rootTopic) {
                meta.rootTopic = rootTopic
                section.notifyChanged()
            }
        }

    /** A magazine section's details as the server has them, as its magazine; the caller decides the threads. */
    @JvmStatic
    fun fetchSectionDetails(section: Section): Observable<Magazine> = client.getMagazineInfo(section.remoteId).map { it.result }

    /**
     * BoardsHandler runs for each emitted response before it reaches the subscriber.
     */
    @JvmStatic
    fun fetchAllBoards(): Observable<BoardsResponse> = client.allBoards.doOnNext(BoardsHandler)


    @JvmStatic
    fun likeItem2(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, navFrom: String): Observable<FlapObjectResult<Any>> {
        val account = FlipboardManager.instance.user.getAccount("facebook")
        // Facebook is requested as a share target only when all of these hold: implicit sharing is
        // on, the item's service is "flipboard", the user is not restricted, a Facebook account
        // exists, and the section is a public magazine.
        val primaryServices = if (Facebook.implicit_share_facebook && itemForLikes.service == "flipboard" && !FlipboardManager.instance.user.isRestricted && account != null && section.isPublicMagazine) "facebook" else null
        // The like state is set before the request, so the UI reflects it at once. doOnError
        // undoes it.
        itemForLikes.isLiked = shouldLike
        return ObservableUtil.ioToMain(
                if (shouldLike)
                    client.likeItem(flipboardSocialId, primaryServices)
                else
                    client.unlikeItem(flipboardSocialId, primaryServices))
                .doOnNext(LikeCallback<Any>(shouldLike, section, contentItem, itemForLikes, navFrom))
                .doOnError{ itemForLikes.isLiked = !shouldLike}
    }

    @JvmStatic
    fun fetchRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        // An item with no more-stories link completes at once without a request.
        val relatedStringsSection = item.moreStoriesSectionLink ?: return Observable.empty()
        // Related items without a source URL are dropped. Each kept item is emitted once for every
        // emission of delayer, so delayer controls timing: it emits nothing if delayer never
        // emits, and repeats if delayer emits more than once.
        return ObservableUtil.ioToMain (client.getRelatedStories(relatedStringsSection.remoteid))
                .flatMap { Observable.from(it.items) }
                .filter { it.sourceURL != null }
                .flatMap { relatedItem -> delayer.map { relatedItem } }
    }

    private object ParamsInterceptor : Interceptor {
        /**
         * ver, device, locale_cg and screensize are always appended. locale and lang are added
         * only when the request lacks them. For a default locale of en_US, that gives locale=en_US
         * and lang=FlapApi.mapLocale("en", "en_US"). locale_cg falls back to the device locale
         * when no content-guide locale is stored, and screensize has one decimal, such as 5.2.
         */
        override fun intercept(chain: Interceptor.Chain): Response? {
            val url = chain.request().url()
            val builder = url.newBuilder()
            builder.addQueryParameter("ver", FlipboardManager.instance.appVersion)
            builder.addQueryParameter("device", FlipboardManager.instance.deviceInfo)
            val locale = Locale.getDefault()
            val countryLocaleCode = locale.toString()
            if (url.queryParameter("locale") == null) {
                builder.addQueryParameter("locale", countryLocaleCode)
            }
            if (url.queryParameter("lang") == null) {
                val languageCode = locale.language
                builder.addQueryParameter("lang", FlapApi.mapLocale(languageCode, countryLocaleCode))
            }
            builder.addQueryParameter("locale_cg", FlipboardManager.instance.preferences.getString("content_guide_locale", countryLocaleCode))
            builder.addQueryParameter("screensize", StringUtil.format("%.1f", AppInfo.screenInches))
            val t2 = builder.build()
            return chain.proceed(chain.request().newBuilder().url(t2).build())
        }
    }

    private object UserIdInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain?): Response? {
            val url = chain!!.request().url()
            val builder = url.newBuilder()

            val userId = FlipboardManager.instance.user.userId
            // generateJobId is called on every intercept, so each request, retries included, gets
            // its own job id.
            builder.addQueryParameter("jobid", NetworkManager.generateJobId())
            builder.addQueryParameter("userid", userId)
            builder.addQueryParameter("udid", FlipboardManager.instance.udid)
            builder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)

            // replace the {uid} path segment with the user id
            if (url.pathSegments().indexOf("{uid}") > 0) {
                // The placeholder segment is replaced in place by the user id, so paths can be
                // declared with a {uid} segment.
                builder.setPathSegment(url.pathSegments().indexOf("{uid}"), userId)
            }
            val t2 = builder.build()
            return chain.proceed(chain.request().newBuilder().url(t2).build())
        }
    }

    private object TrackingInterceptor : Interceptor {
        /**
         * Records the full request URL with the crash info before sending. The request itself is
         * passed on unchanged.
         */
        override fun intercept(chain: Interceptor.Chain?): Response? {
            val req = chain!!.request()
            FlipboardManager.instance.crashInfo.trackNetworkUrl(req.url().toString())
            return chain.proceed(req)
        }
    }

    /**
     * Updates the root topic of the section of every returned board and reports boards
     * that have no remote id or board id.
     */
    private object BoardsHandler : Action1<BoardsResponse> {
        override fun call(boardsResponse: BoardsResponse) {
            for (boardInfo in boardsResponse.results) {
                val boardId = boardInfo.boardId
                val feedId = boardInfo.remoteid
                // A board is processed only when it has a non-empty remote id and a non-empty
                // board id. Any other board is reported as a crash along with its JSON.
                if (feedId != null && feedId.isNotEmpty() && !boardId.isNullOrEmpty()) {
                    var section = FlipboardManager.instance.user.getSection(feedId)
                    if (section == null) {
                        // When the user has no section with this feed id, a new board Section is
                        // built so its root topic can be set.
                        section = Section(feedId, Section.FEED_TYPE_BOARD, boardInfo.title, boardInfo.service, null, false)
                    }
                    val meta = section.meta2
                    val rootTopic = boardInfo.rootTopic
                    val channelId = rootTopic?.remoteid
                    if (channelId != meta.rootTopic) {
                        meta.rootTopic = channelId
                        section.notifyChanged()
                    }
                } else {
                    val e = IllegalStateException("board remoteid or boardId should not be null or empty")
                    FlipboardUtils.reportCrash(e, JsonParser.toJson(boardInfo))
                }
            }
        }
    }

    private class LikeCallback<T> internal constructor(
            private val shouldLike: Boolean,
            private val section: Section,
            private val contentItem: FeedItem,
            private val itemForLikes: FeedItem,
            private val navFrom: String) : Action1<T> {

        /**
         * t is cast to FlapObjectResult, so an emission of any other type fails with a
         * ClassCastException. Success requires both the success flag and code 200.
         */
        override fun call(t: T) {
            val result = t as FlapObjectResult<*>
            if (result.success && result.code == 200) {
                val event = AdUtils.createEvent(UsageEvent.EventCategory.item,
                        if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, contentItem, itemForLikes.service)
                event[UsageEvent.CommonEventData.nav_from] = navFrom
                event.submit()

                val adMetricValues = contentItem.adMetricValues
                if (shouldLike && adMetricValues != null) {
                    // The ad like metric is tracked only for likes, and only when the content item
                    // has ad metric values.
                    AdMetrics.track(adMetricValues.like, contentItem.flintAd, true)
                }

                itemForLikes.isLiked = shouldLike
                FlipboardManager.instance.user.recordLike(shouldLike)
                section.markUpdated(true)
            } else {
                // Throwing here turns a rejected like into an error of the observable. The
                // server's error message is kept, and the notify below is skipped.
                throw IOException(result.errormessage)
            }
            // Reached only on success. Listeners of the section are notified through
            // FlipboardManager.observableOnIo instead of on the calling thread.
            FlipboardManager.observableOnIo(Runnable { section.notifyChanged() })
        }
    }
}
