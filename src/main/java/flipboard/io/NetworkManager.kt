/*
 * Tracks the device's connectivity state and provides the shared OkHttp client and helpers for
 * reading responses. A connectivity broadcast receiver, registered during initialization, feeds
 * updateConnectionState. That method and setMobileDataSetting store the connected, restricted and
 * wifi flags and notify registered observers only when a value actually changes. Derived
 * properties such as isNetworkAvailable combine those flags with the user's mobile data
 * preference. Requests from createRequestBuilder ask for compressed bodies, and readResponseStream
 * decompresses them but refuses to read at all while the network is unavailable.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.DataObservable
import flipboard.toolbox.NetworkUtil
import flipboard.toolbox.ObservableSource
import flipboard.util.logThrowable
import flipboard.util.FlipboardUtils
import flipboard.util.Log2
import java.io.IOException
import java.io.InputStream
import java.util.HashSet
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable

/**
 * Handles all the network interaction and properties.
 */
object NetworkManager {
    @JvmField
    val instance: NetworkManager = this
    private val context: Context
    private val logger: Log2
    /**
     * Written by the connectivity receiver from isActiveNetworkMetered on each broadcast, so it
     * stays false until the first broadcast arrives.
     */
    var isMetered = false

    /**
     * Starts true, so the network counts as available before the first connectivity broadcast
     * updates it.
     */
    private var connected: Boolean = true

    /** Whether the device has a network connection (whatever its kind and data settings). */
    fun isConnected(): Boolean = connected
    private var wifi: Boolean = false

    /** Whether network use is restricted.  */
    private var restricted: Boolean = false

    /**
     * Starts null, so the init call to setMobileDataSetting sees a change whenever the preference
     * read yields a non-null value, and runs its store-and-notify path.
     */
    private var mobileDataSetting: String? = null

    /**
     * ApiRequestInterceptor increments and decrements this around each call, so it holds the
     * number of calls currently in flight through httpClient.
     */
    val activeRequests = AtomicInteger()
    val pendingJobs = AtomicInteger()

    /**
     * setMobileDataSetting and updateConnectionState notify this with the unrestricted-network
     * state and a wifi flag, and only when their inputs change.
     */
    private val connectionObservable = ObservableSource.Notifier<NetworkManager, Boolean, Boolean>(this)
    val httpClient: OkHttpClient

    private val telephonyManager: TelephonyManager?

    @JvmStatic
    val isRestricted: Boolean
        get() = restricted

    fun getMobileDataSetting(): String? = mobileDataSetting

    open class NetworkException : IOException {
        constructor(msg: String) : super(msg)
    }

    /**
     * The message is read from the app's string resources each time an instance is constructed.
     */
    class NetworkUnavailableException: NetworkException(AppInfo.resources.getString(R.string.network_not_available))

    /**
     * Warn if network opened on UI thread.
     */
    private const val warnOnUiThread = false

    private val trackedUrls = HashSet<String>()

    /**
     * Registered as an application interceptor in init, so OkHttp runs it once per call, even when
     * the call follows redirects.
     */
    object ApiRequestInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // Track API URLs before the request is made
            val url = request.url().toString()
            // Only URLs that RequestLogEntry classifies as API requests are recorded in crash
            // info, and they are recorded before the request is sent.
            if (RequestLogEntry.isFlipboardApiRequest(url)) {
                FlipboardManager.crashInfo.trackNetworkUrl(url)
            }

            activeRequests.incrementAndGet()
            // The finally block keeps activeRequests balanced even when proceed throws, for
            // example on a timeout.
            try {
                return chain.proceed(request)
            } finally {
                activeRequests.decrementAndGet()
            }
        }
    }

    /**
     * Reads the restricted flag and the mobile data preference first. It then builds the single
     * OkHttpClient with timeouts taken from the config settings, and finally registers for the
     * connectivity broadcasts that keep connected and wifi current.
     */
    init {
        context = AppInfo.getApplication()
        val prefs = GlobalPrefs.getGlobalSharedPrefs()
        restricted = !NetworkUtil.isUnrestricted()
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // If the preference is missing, the default is used; setMobileDataSetting treats that
        // default as the stored-nothing case and removes the key.
        setMobileDataSetting(prefs.getString("mobile_data", "ondemand_video_only"))
        val builder = OkHttpClient.Builder()
        val config = ConfigSettingStore.getSetting()
        builder.cookieJar(RemoteConfig())
        // Timeouts are read once, when NetworkManager is first accessed; later config changes do
        // not rebuild httpClient.
        builder.connectTimeout(config.NetworkConnectionTimeoutSeconds, TimeUnit.SECONDS)
        builder.readTimeout(config.NetworkReadTimeoutSeconds, TimeUnit.SECONDS)
        builder.writeTimeout(config.NetworkWriteTimeoutSeconds, TimeUnit.SECONDS)
        // Index 0 puts ConnectionInterceptor first among the network interceptors, which OkHttp
        // runs for each network round trip, including every redirect and retry.
        builder.networkInterceptors().add(0, ConnectionInterceptor)
        builder.interceptors().add(ApiRequestInterceptor)
        if (AppInfo.reportBugEnabled) {
            builder.interceptors().add(DebugLoggingInterceptor)
        }

        httpClient = builder.build()

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(ConnectivityReceiver(), intentFilter)

        logger = Log2.create(Log2.DEFAULT, "network")
    }

    private val idAlphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = Random()

    /** Returns a randomly-generated job ID.  */
    @JvmStatic
    @Synchronized fun generateJobId(): String {
        // Produces "a-" followed by eight characters drawn from the 36-character alphabet, for
        // example a-k3x09qzb. The result is always ten characters long, matching the builder's
        // capacity.
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            val index = random.nextInt(idAlphabet.length)
            sb.append(idAlphabet[index])
        }
        return sb.toString()
    }

    fun setMobileDataSetting(mobileDataSetting: String?) {
        // An equal value returns early without touching prefs or observers. Null and
        // "ondemand_video_only" are stored as an absent key, so a later read falls back to that
        // same default.
        if (this.mobileDataSetting != mobileDataSetting) {
            this.mobileDataSetting = mobileDataSetting

            val prefs = FlipboardManager.preferences
            if (mobileDataSetting != null && mobileDataSetting != "ondemand_video_only") {
                prefs.edit().putString("mobile_data", mobileDataSetting).apply()
            } else {
                prefs.edit().remove("mobile_data").apply()
            }

            // Observers get isOnWifi here, which is false whenever the device is disconnected.
            connectionObservable.notifyObservers(isUnrestrictedNetwork, isOnWifi)
        }
    }

    /**
     * Mobile data counts as usable unless the setting is "disabled". For example, a cellular
     * connection with "disabled" gives false, the same setting on Wi-Fi gives true, and any state
     * with connected false gives false.
     */
    @JvmStatic
    val isNetworkAvailable: Boolean
        get() = connected && (wifi || mobileDataSetting != "disabled")

    val isOnWifi: Boolean
        get() = connected && wifi

    @JvmStatic
    val isRestrictedState: Boolean
        get() = restricted

    /** Returns true if the network is available and not restricted.  */
    @JvmStatic
    val isUnrestrictedNetwork: Boolean
        get() = isNetworkAvailable && !restricted

    /**
     * True only on an available non-Wi-Fi connection when the setting is exactly "ondemand"; the
     * value "ondemand_video_only" does not match.
     */
    @JvmStatic
    val isOnDemandMobileOnly: Boolean
        get() = (isNetworkAvailable && !isOnWifi
                && mobileDataSetting == "ondemand")

    private class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            FlipboardManager.ignoreString("Broadcast: " + action)
            if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                var cm: ConnectivityManager?
                try {
                    cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                } catch (ex: Exception) {
                    // Fall back to null if the service cannot be obtained
                    ex.printStackTrace()
                    cm = null
                }

                // If no ConnectivityManager is available, the state falls back to connected and
                // not on Wi-Fi, keeps the current restricted flag, and logs the failure at info
                // severity.
                if (cm != null) {
                    isMetered = cm.isActiveNetworkMetered()
                    val activeNetwork = cm.getActiveNetworkInfo()
                    // This local is true only when the active network is Wi-Fi and is passed as
                    // the wifi argument; connectedState is what becomes connected.
                    val connected = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                    val connectedState = activeNetwork != null && activeNetwork.isConnected()
                    FlipboardManager.ignoreString("Connected: " + connectedState)
                    NetworkManager.updateConnectionState(connectedState, isRestricted, connected)
                } else {
                    logThrowable(IllegalStateException("ConnectivityManager is null"), FlipboardUtils.Severity.INFO, null)
                    NetworkManager.updateConnectionState(true, isRestricted, false)
                }
            }
        }
    }

    /**
     * Both restricted setters reuse the current connected and wifi values, so observers hear about
     * it only if the restricted flag actually flips.
     */
    fun clearRestricted() {
        updateConnectionState(connected, false, wifi)
    }

    fun setRestricted() {
        updateConnectionState(connected, true, wifi)
    }

    /**
     * All three flags are compared before any are written, and observers are notified once per
     * change with the new wifi argument as passed.
     */
    @Synchronized fun updateConnectionState(connected: Boolean, restricted: Boolean, wifi: Boolean) {
        FlipboardManager.ignoreString("Set connected: " + connected)

        if (this.connected != connected || this.restricted != restricted || this.wifi != wifi) {
            this.connected = connected
            this.restricted = restricted
            this.wifi = wifi

            connectionObservable.notifyObservers(isUnrestrictedNetwork, wifi)
        }
    }

    /**
     * Returns "none" before checking Wi-Fi and "wifi" before asking telephony. A null
     * telephonyManager or a type not listed below yields "unknown".
     */
    val networkTypeName: String
        get() {
            if (!isNetworkAvailable) {
                return "none"
            }
            if (isOnWifi) {
                return "wifi"
            }
            val networkType = telephonyManager?.networkType
            when (networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> return "1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA -> return "cdma"
                TelephonyManager.NETWORK_TYPE_EDGE -> return "edge"
                TelephonyManager.NETWORK_TYPE_EHRPD -> return "ehrpd"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> return "evdo_0"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> return "evdo_a"
                TelephonyManager.NETWORK_TYPE_EVDO_B -> return "evdo_b"
                TelephonyManager.NETWORK_TYPE_GPRS -> return "gprs"
                TelephonyManager.NETWORK_TYPE_HSDPA -> return "hsdpa"
                TelephonyManager.NETWORK_TYPE_HSPA -> return "hspa"
                TelephonyManager.NETWORK_TYPE_HSPAP -> return "hspap"
                TelephonyManager.NETWORK_TYPE_HSUPA -> return "hsupa"
                TelephonyManager.NETWORK_TYPE_IDEN -> return "iden"
                TelephonyManager.NETWORK_TYPE_LTE -> return "lte"
                TelephonyManager.NETWORK_TYPE_UMTS -> return "umts"
                else -> return "unknown"
            }
        }

    @JvmStatic
    fun addConnectionObserver(dataObservable: DataObservable<NetworkManager, Boolean, Boolean>) {
        connectionObservable.addObserver(dataObservable)
    }

    fun removeConnectionObserver(dataObservable: DataObservable<NetworkManager, Boolean, Boolean>) {
        connectionObservable.removeObserver(dataObservable)
    }


    @JvmStatic
    fun logWebRequest(url: String) {
        // URLs under one fixed prefix are left out of the network log; every other URL is logged.
        if (!url.startsWith("https://beacon.example/")) {
            logger.log("web request: %s", url)
        }
    }

    fun createRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        // Setting Accept-Encoding by hand turns off OkHttp's transparent gzip decoding, which is
        // why readResponseStream unwraps the body itself.
        builder.header("Accept-Encoding", "gzip, deflate")
        return builder
    }

    // Process HTTP metadata, which means transparently decoding gzip or deflate
    @Throws(IOException::class)
    fun readResponseStream(response: Response?): InputStream {
        if (warnOnUiThread && FlipboardManager.isMainThread) {
            Log2.main.logException(IOException("warning: opening connection on UI thread"))
        }

        // Availability is checked before the response, so NetworkUnavailableException is thrown
        // even when a response is already in hand.
        if (!NetworkManager.isNetworkAvailable) {
            throw NetworkManager.NetworkUnavailableException()
        }

        if (response == null) {
            throw IOException("null response")
        }

        val responseBody = response.body() ?: throw IOException("null response entity")

        logger.log("request input %s", response.request().url().toString())
        var inputStream = responseBody.byteStream()
        val contentEncoding = response.header("Content-Encoding")
        // With no Content-Encoding header the raw stream is returned. For example, "GZIP" matches
        // case-insensitively and is wrapped in GZIPInputStream, while "br" throws.
        if (contentEncoding != null) {
            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                inputStream = GZIPInputStream(inputStream)
            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                inputStream = InflaterInputStream(inputStream)
            } else {
                throw IOException("unknown content encoding: " + contentEncoding)
            }
        }
        return inputStream
    }

    fun getLogger(): Log2 {
        return logger
    }

    /**
     * Returns the backing set itself rather than a copy, so callers see any later changes to it.
     */
    fun getTrackedUrls(): Set<String> {
        return trackedUrls
    }

    /**
     * Retrieve a job ID string attached to a [Response] as a custom header.
     */
    fun getJobId(response: Response?): String? {
        // Yields null both for a null response and for a response without the header.
        return response?.header("FL-JOB-ID")
    }

    // Transformer for requests of a given type.
    class RequestTypeTransformer<T> : Observable.Transformer<T, T> {

        private val requestType : String

        constructor(requestType: String) {
            this.requestType = requestType
        }

        override fun call(src: Observable<T>): Observable<T> {
            return Observable.create(Observable.OnSubscribe<T> { child ->
                val request = FlipboardManager.crashInfo.recordNetworkRequest(this.requestType)
                try {
                    // toBlocking().single() waits on the subscribing thread and fails if src emits
                    // zero items or more than one. That failure, like any other exception, goes to
                    // child.onError, and finish runs in every case.
                    val value = src.toBlocking().single()
                    child.onNext(value)
                } catch(e: Exception) {
                    child.onError(e)
                } finally {
                    request.finish()
                }
            })
        }

    }

    /**
     * Typically applied with compose on a single-item Observable, so each subscription is recorded
     * in crash info under the given request type.
     */
    @JvmStatic
    fun <T> requestTransformer(requestType: String): Observable.Transformer<T, T> {
        return RequestTypeTransformer(requestType)
    }

}
