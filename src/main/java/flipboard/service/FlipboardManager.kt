package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.FlipboardApplication
import flipboard.model.ConfigEdition
import flipboard.model.ConfigService
import flipboard.model.CrashInfo
import flipboard.model.UserInfo
import flipboard.util.Log2
import java.io.File
import java.util.Timer
import java.util.UUID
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

    @JvmField
    val log: Log2 = FlapApi.log

    const val fromBriefingKey = "from_briefing"
    const val campaignKey = "referring_campaign"
    private const val BUNDLE_IDENTIFIER_KEY = "bundle_identifier"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val timer by lazy { Timer("flipboard-shared", true) }
    private val services = HashMap<String, WatchedFile>()

    /** The config services from services.json, by id. */
    val configServices: MutableMap<String, ConfigService> = HashMap()

    /** Server-provided overrides of the app's strings, by key. */
    val dynamicStrings: MutableMap<String, String> = HashMap()

    /** Where downloaded config files are kept. */
    @JvmField
    val lazyUserSync: Supplier<File> = Supplier { File(AppInfo.app.filesDir, "static").apply { mkdirs() } }

    @JvmStatic
    val crashInfo = CrashInfo()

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

    val user: User by lazy { User(preferences.getString("uid", "0")!!) }

    var currentEdition: ConfigEdition? = null

    val appMode: String
        get() = preferences.getString("pref_app_mode", "2")!!

    /** The build flavour the app was installed as, or the one recorded from the install referrer. */
    val bundleIdentifier: String
        get() = getBundleFormat() ?: preferences.getString(AppInfo.INSTALLED_VERSION_KEY, "store")!!

    @JvmStatic
    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    val mediumTypeface: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

    @JvmStatic
    val boldTypeface: Typeface by lazy { Typeface.DEFAULT_BOLD }

    @JvmStatic
    fun getLog(): Log2 = log

    @JvmStatic
    fun getAppContext(): Context = AppInfo.app

    /** The current user's sections. */
    fun getSections(): List<Section> = user.sections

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

    @JvmStatic
    fun clearBundleIdentifier() {
        preferences.edit().remove(BUNDLE_IDENTIFIER_KEY).apply()
    }

    fun translateString(key: String): String = dynamicStrings[key] ?: key

    fun getAccessToken(): String? = preferences.getString("access_token", null)

    fun getRefreshToken(): String? = preferences.getString("refresh_token", null)

    /** Asks the server for an API token for the current user and stores it. */
    fun requestApiToken(callback: Callback<Map<String, Any>>?) {
        getApiToken(user, "flipboard", object : Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                preferences.edit().putString("access_token", result["access_token"] as String?)
                        .putString("refresh_token", result["refresh_token"] as String?).apply()
                callback?.onSuccess(result)
            }

            override fun onError(errorMessage: String) {
                callback?.onError(errorMessage)
            }
        })
    }

    /** Signs the current user out: the tokens and the stored user id are dropped. */
    fun logOut(activity: FlipboardActivity?) {
        preferences.edit().remove("uid").remove("access_token").remove("refresh_token").apply()
        activity?.finish()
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
    fun hasConfigService(remoteId: String?): Boolean = configServices.containsKey(remoteId)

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

    @JvmStatic
    fun postDelayed2(delay: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delay)
    }

    @JvmStatic
    fun postDelayed3(runnable: Runnable, delay: Long) {
        mainHandler.postDelayed(runnable, delay)
    }

    /** Runs the work on the io scheduler. */
    @JvmStatic
    fun observableOnIo(runnable: Runnable) {
        rx.Observable.fromCallable { runnable.run() }.subscribeOn(rx.schedulers.Schedulers.io()).subscribe({}, { log.error(it) })
    }
}
