/*
 * Sends ad queries, impressions, clicks and metrics to the ad server through a lazily built
 * Retrofit client, unless an override lambda is set and returns a non-null Observable. The client
 * clones the shared OkHttp client and appends two interceptors in order: one adds device, user and
 * advertising-id query parameters and a User-Agent header, and the other records each request URL
 * in crash info. The advertising id is fetched inside the header interceptor, on the request's own
 * thread, and cached in the object's mutable fields.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.SettingsFragment
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.ViewUtil
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtils
import flipboard.util.Log2
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable

object AdNetwork {
    // When set and returning non-null, these replace the corresponding network calls
    private var adQueryOverride: (() -> Observable<FlintObject>)? = null
    /**
     * Besides replacing impression calls, this lambda is also invoked from adQuery2.
     */
    private var adImpressionOverride: ((String, String) -> Observable<FlintObject>)? = null
    private var adClickOverride: ((String) -> Observable<FlintObject>)? = null

    fun createRetrofitBuilder(okHttpClient: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        builder.client(okHttpClient)
        val baseUrl = FlipboardManager.instance.preferences.getString("adserver_baseurl", SettingsFragment.defaultAdServerUrl())!!
        // Retrofit needs a base URL ending in a slash, so a stored base of host/ads becomes
        // host/ads/ while host/ads/ is kept as is.
        builder.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
        builder.addConverterFactory(flipboard.network.ConverterFactory())
        return builder
    }

    /**
     * Built on the first ad call, not at object load. Because the header interceptor is added
     * first, the tracking interceptor sees the URL with the extra query parameters already added.
     */
    private val client: FlintNetwork by lazy {
        val okDefaultHttpClient = NetworkManager.instance.httpClient
        val clone = okDefaultHttpClient.newBuilder()
        clone.interceptors().run {
            add(adHeaderInterceptor)
            add(trackingInterceptor)
        }
        val httpClient = clone.build()
        val adRetrofit = createRetrofitBuilder(httpClient)
        adRetrofit.build().create(FlintNetwork::class.java)
    }

    fun adQuery2(
        sectionId: String,
        sectionType: String?,
        keywords: MutableList<String>?,
        numberOfGroups: Int,
        region: String?,
        placementId: String?,
        minVideoDurationSeconds: String?,
        maxVideoDurationSeconds: String?,
        minTimeBetweenMutedAutoRefreshes: Long?,
        position: Int?,
        adNetwork: String?,
        searchLanguage: String?,
        maxAdDisplayCount: Int?,
        contentType: String?,
        frequencyCapping: Boolean?,
        refresh: Boolean?
    ): Observable<FlintObject> {

        val impressionOverride = adImpressionOverride
        // Runs only when all three video fields are non-null, passing the min and max durations as
        // the lambda's two string arguments. Its result is discarded, and the query still goes
        // ahead below.
        if (impressionOverride != null && minVideoDurationSeconds != null && maxVideoDurationSeconds != null && minTimeBetweenMutedAutoRefreshes != null) {
            impressionOverride.invoke(minVideoDurationSeconds, maxVideoDurationSeconds)
        }
        // A null from adQueryOverride falls through to the real network call.
        return adQueryOverride?.invoke() ?: client.adQuery(sectionId, sectionType, keywords, numberOfGroups, region, placementId, minVideoDurationSeconds, maxVideoDurationSeconds, minTimeBetweenMutedAutoRefreshes, position, adNetwork, searchLanguage, maxAdDisplayCount, contentType, frequencyCapping, refresh)
    }

    fun adImpression2(value: String, event: String, timestamp: Long): Observable<FlintObject> {
        return adImpressionOverride?.invoke(value, event)
                ?: client.adImpression(value, event, timestamp)
    }

    fun adClick2(value: String, timestamp: Long): Observable<FlintObject> {
        return adClickOverride?.invoke(value) ?: client.adClick(value, timestamp)
    }

    fun adMetric2(metric: String, viewabilityTime: Long, totalViewTime: Long, minCoverage: Int?, engagementCount: Int?, expandMode: Int?): Observable<FlintObject> {
        return client.adMetric(metric, viewabilityTime, totalViewTime, minCoverage, engagementCount, expandMode)
    }

    var advertisingId: String? = null
    var limitAdTracking: Boolean = false
    /**
     * Counts only failed lookups, because only the catch block increments it.
     */
    var advertisingIdAttempts = 0

    val adHeaderInterceptor = Interceptor {
        chain ->
        val url = chain.request().url().newBuilder()
        val user = FlipboardManager.instance.user
        val userId = user.userId
        url.addQueryParameter("device", FlipboardManager.instance.udid)
        url.addQueryParameter("user_id", userId)
        url.addQueryParameter("model", FlipboardManager.instance.deviceModel)
        url.addQueryParameter("ver", FlipboardManager.instance.appVersion)
        val checkDisableBudgeting = FlipboardManager.instance.preferences.getBoolean("disable_ad_budgeting",
                FlipboardManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))
        if (checkDisableBudgeting) {
            url.addQueryParameter("disable_budgeting", "true")
        }
        // After three thrown lookups, advertisingIdAttempts is 3 and requests go out without an
        // id. If the lookup succeeds but returns a null id, nothing is counted, so every later
        // request tries the lookup again.
        if (advertisingId == null && advertisingIdAttempts < 3) {
            try {
                val adClient = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                advertisingId = adClient.id
                limitAdTracking = adClient.isLimitAdTrackingEnabled
            } catch (e: Exception) {
                Log2.logger.error(e)
                ++advertisingIdAttempts
            }

        }
        // limit_ad_tracking is sent only together with an id. When there is no id, both parameters
        // are omitted.
        advertisingId?.run {
            url.addQueryParameter("advertising_id", this)
            url.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
        }

        val updatedUrl = url.build()
        val request = chain.request().newBuilder().url(updatedUrl)
        val userAgentPair = ViewUtil.getUserAgent(AppInfo.getApplication())
        // A true flag only logs an unwanted-event metric. The header below is still set from the
        // first value.
        val uaStatus = userAgentPair.second as Boolean
        if (uaStatus) {
            FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified")
        }
        val defaultUserAgent = userAgentPair.first
        // When there is no default agent, the request keeps whatever User-Agent it already had.
        if (defaultUserAgent != null) {
            request.header("User-Agent", FlipboardUtils.buildUserAgent(defaultUserAgent as String))
        } else {
            FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "defaultUserAgent_null")
        }
        chain.proceed(request.build())
    }

    val trackingInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        val crashInfo = FlipboardManager.instance.crashInfo
        crashInfo.trackNetworkUrl(originalRequest.url().toString())

        // The response is passed back unchanged. Only the request URL is recorded, before the call
        // is made.
        val response = chain.proceed(originalRequest)
        response
    }
}
