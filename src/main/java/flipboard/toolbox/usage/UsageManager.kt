package flipboard.toolbox.usage

import android.content.Context
import android.util.Pair
import flipboard.toolbox.UrlUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * Base for usage uploads. Subclasses supply the version, product type, URL and serialization.
 * Batches that cannot be sent are kept in a file cache.
 */
abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient) {

    /**
     * Each failed batch is appended here. getAndEmptyCache reads every cached batch and deletes
     * the file.
     */
    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")

    val eventBus = SerializedSubject<UsageEvent, UsageEvent>(PublishSubject.create<UsageEvent>())
    /**
     * Number of bytes sent and received by usage uploads.
     */
    val bytesTransferred = AtomicLong()
    /**
     * Difference between GMT and local timezone, in minutes.
     */
    val utcOffsetMinutes: Int = Calendar.getInstance().let { cal ->
        (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60 / 1000
    }

    abstract val version: String
    abstract val productType: UsageEvent.ProductType
    open val isChina: Boolean
        get() = false

    /**
     * To be overridden by app and return current user's ID
     */
    open val userId: Long
        get() = 0
    /**
     * To be overridden by app and return the current session ID
     */
    open val sessionId: String?
        get() = null
    /**
     * To be overridden by app and return the UDID
     */
    open val udid: String?
        get() = null
    open val fromBriefing: Boolean?
        get() = null

    /**
     * To be overridden by app and return current app mode
     */
    open val appMode: String?
        get() = null
    /**
     * To be overridden by app and return current activated version
     */
    open val activatedVersion: String?
        get() = null
    /**
     * To be overridden by app and return the referring campaign
     */
    open val referringCampaign: String?
        get() = null
    /**
     * To be overridden by app and return current experiments the user is participating in
     */
    open val runningExperiments: String?
        get() = null
    /**
     * To be overridden by app and return content guide edition for current user
     */
    open val contentGuideEdition: String?
        get() = null
    /**
     * To be overridden by app and return url for uploading UsageEvents
     */
    open val usageUrl: String?
        get() = null
    /**
     * To be overridden by app and return the network operator name
     */
    open val networkOperatorName: String?
        get() = null
    /**
     * To be overridden by app and return the current network
     */
    open val network: String?
        get() = null


    fun submit(usageEvent: UsageEvent) {
        eventBus.onNext(usageEvent)
    }

    init {
        // Collect events until none arrived for GROUPING_TIME, then upload them together
        eventBus.buffer(eventBus.debounce(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS))
                .map { usageEvents -> deflate(usageEvents) }
                .subscribe { usageEvents -> upload(usageEvents.first, usageEvents.second) }
    }

    /**
     * The body is the form field "data=" plus the URL-encoded serialized batch, compressed as a
     * whole. The events are passed along so upload can cache or recycle them.
     */
    fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val str = "data=" + UrlUtil.encode(serialize(usageEvents))
        val bytes = UrlUtil.deflate(str.toByteArray())
        return Pair(usageEvents, bytes)
    }

    fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // Nothing is sent or cached for an empty batch, such as one read from an empty cache.
        if (usageEvents.isEmpty()) {
            return
        }

        if (isNetworkAvailable()) {
            val request = Request.Builder().url(usageUrl)
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), deflatedBytes))
                    .build()

            // Each callback path calls finishedUpload exactly once to pair with this call.
            startingUpload()

            val call = httpClient.newCall(request)
            call.enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    finishedUpload()
                    addToCache(usageEvents)
                    UsageEvent.recycle(usageEvents)
                }

                override fun onResponse(call: Call, response: Response) {
                    finishedUpload()
                    // When response.isSuccessful is false, the batch is cached for a later try through
                    // networkBecameAvailable.
                    if (!response.isSuccessful) {
                        addToCache(usageEvents)
                    }
                    // A missing or -1 length counts as 0. For example, lengths 500 and -1 add 500.
                    bytesTransferred.addAndGet(Math.max(0L, response.request().body()?.contentLength() ?: -1L) + Math.max(0L, response.body()?.contentLength() ?: -1L))
                    // Every path hands the events to UsageEvent.recycle, after caching them where
                    // needed.
                    UsageEvent.recycle(usageEvents)
                    response.body()?.close()
                }
            })
        } else {
            // Without a network, the batch goes straight to the cache to be sent by
            // networkBecameAvailable.
            addToCache(usageEvents)
            UsageEvent.recycle(usageEvents)
        }
    }

    /**
     * Synchronized with getAndEmptyCache, so a read-and-delete cannot drop a batch appended
     * midway.
     */
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        FileOutputStream(usageCacheFile, true).use {
            for (event in usageEvents) {
                serialize(event, it)
            }
            // A newline ends each batch's record. readValues receives the whole file holding all
            // batches.
            it.write('\n'.toInt())
        }
    }

    @Synchronized
    fun getAndEmptyCache(): List<UsageEvent> {
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use {
                val list = readValues(it).toList()
                // Reached only after readValues returns, so the file stays if reading throws.
                usageCacheFile.delete()
                return list
            }
        } else {
            return listOf()
        }
    }

    /**
     * Subclasses override this. The default treats the network as always available.
     */
    protected open fun isNetworkAvailable(): Boolean {
        return true
    }

    fun networkBecameAvailable() {
        if (!isNetworkAvailable()) {
            return
        }

        // Loads all cached events and uploads them as one new batch. An empty cache stops at
        // upload's early return.
        Observable.just(null as Any?).subscribeOn(Schedulers.io()).map { _ ->
            getAndEmptyCache()
        }.map { maps ->
            deflate(maps)
        }.subscribe { usageEvents ->
            upload(usageEvents.first, usageEvents.second)
        }
    }

    open fun startingUpload() {}

    open fun finishedUpload() {}

    abstract fun serialize(usageEvents: Any): String

    abstract fun serialize(usageEvent: Any, stream: OutputStream)

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    companion object {
        // Milliseconds without new events before the collected batch is uploaded.
        val GROUPING_TIME = 1000

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, testBuild: Boolean, beaBuild: Boolean): String {
            // beaBuild takes precedence over testBuild. For example, ("5.1", 42, true, false)
            // gives "5.1-42b".
            return versionName + "-" + versionCode + if (beaBuild) {
                "d"
            } else {
                if (testBuild) "b" else ""
            }
        }
    }
}
