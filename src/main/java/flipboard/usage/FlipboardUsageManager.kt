/*
 * Supplies the app-specific values, JSON serialization and upload counting that the UsageManager
 * base class asks for, and holds static helpers for session ids and sampled performance events.
 * Loading the class runs the companion init, which prepares the lazy version string, schedules a
 * daily Timer task and builds the single instance. The constructor then stores itself as instance,
 * refreshes the session id and registers for connection changes. Performance events are built only
 * when isPerformanceSampled agrees, and crash reports are handed to addToCache.
 */
package flipboard.usage

import android.content.Context
import android.telephony.TelephonyManager
import flipboard.app.AppInfo
import flipboard.json.JsonMapper
import flipboard.json.JsonParser
import flipboard.experiments.ExperimentGate
import flipboard.experiments.ExperimentManager
import flipboard.io.NetworkManager
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.DataObservable
import flipboard.toolbox.MathUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer

class FlipboardUsageManager private constructor() : UsageManager(AppInfo.app, NetworkManager.httpClient), DataObservable<NetworkManager, Boolean, Boolean> {

    /**
     * refreshSessionId must run here, because sessionId is lateinit and the sessionId override
     * reads it. Each construction also counts as one launch in preferences.
     */
    init {
        instance = this
        refreshSessionId()
        NetworkManager.addConnectionObserver(this)
    }

    /**
     * Both Boolean arguments are ignored. Only an unrestricted network calls
     * networkBecameAvailable.
     */
    override fun onChanged(observable: NetworkManager, arg1: Boolean, arg2: Boolean) {
        val networkManager = observable as NetworkManager
        if (NetworkManager.isUnrestrictedNetwork) {
            networkBecameAvailable()
        }
    }

    override val sessionId get() = Companion.sessionId

    /**
     * startingUpload and finishedUpload must be called in pairs, because each moves
     * NetworkManager's shared pendingJobs counter by one.
     */
    override fun startingUpload() {
        NetworkManager.instance.pendingJobs.incrementAndGet()
    }

    override fun finishedUpload() {
        NetworkManager.instance.pendingJobs.decrementAndGet()
    }

    override fun serialize(usageEvent: Any): String =
            JsonParser.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonParser.writeJson(usageEvent, outputStream)
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> =
            JsonMapper.toList(JsonParser.parseAll(inputStream, UsageEvent::class.java))

    override val productType: UsageEvent.ProductType get() {
        return UsageEvent.ProductType.android
    }

    override val udid: String? get() =
            FlipboardManager.instance.udid

    override val userId: Long get() {
        // Reports 0 on first launch instead of reading the user's uid.
        return if (!FlipboardManager.instance.isFirstLaunch) FlipboardManager.instance.user.uid.toLong() else 0L
    }

    override val version: String get() {
        return appVersionLazy.value
    }

    override val appMode: String get() {
        val dataSource = FlipboardManager.instance.appMode
        return dataSource
    }

    override val activatedVersion: String get() {
        return FlipboardManager.instance.bundleIdentifier
    }

    override val runningExperiments: String get() {
        return ExperimentManager.getExperimentIds()
    }

    override val isChina: Boolean get() {
        return false
    }

    override val fromBriefing: Boolean? get() {
        // Returns true or null, never false.
        return if (FlipboardManager.instance.preferences.getBoolean(FlipboardManager.fromBriefingKey, false)) true else null
    }

    override val referringCampaign: String? get() {
        return FlipboardManager.instance.preferences.getString(FlipboardManager.campaignKey, null)
    }

    /**
     * Uses the current edition's locale when there is one. Otherwise it falls back to the
     * content_guide_locale preference, which may also be null.
     */
    override val contentGuideEdition: String? get() {
        val edition = FlipboardManager.instance.currentEdition
        return if (edition != null && edition.locale != null) {
            edition.locale
        } else {
            FlipboardManager.instance.preferences.getString("content_guide_locale", null)
        }
    }

    override val usageUrl: String get() {
        return ConfigSettingStore.getSetting().UsageV2Host
    }

    override val networkOperatorName: String get() {
        return ((AppInfo.app as Context).getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
    }

    override val network: String? get() {
        return NetworkManager.instance.networkTypeName
    }

    /**
     * Builds one crash_report event from crashInfo's last section, item, URL and screen, using the
     * exception class name as type and the thread name as target_id. The event is passed to
     * addToCache in a one-element list.
     */
    fun logCrash(thread: Thread, ex: Throwable) {
        addToCache(listOf(UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                .set(UsageEvent.CommonEventData.target_id, thread.name)))
    }

    /**
     * Serves as the initializer of appVersionLazy, so the string is built once, on the first read
     * of version.
     */
    private object AppVersionFactory : Function0<String> {
        override operator fun invoke(): String {
            return UsageManager.constructAppVersionString("4.0.15", 4219, false, false)
        }
    }

    companion object {

        var instance: FlipboardUsageManager? = null
            private set
        private lateinit var sessionId: String

        private lateinit var appVersionLazy: Lazy<String>

        /**
         * appVersionLazy is set before the instance is built. The timer first fires after the
         * computed delay and then every 86,400,000 ms. Seconds are not counted, so at 10:30 the
         * delay is 86,400,000 - (1,800,000 + 36,000,000 + 60,000) = 48,540,000 ms, which lands at
         * 23:59.
         */
        init {
            appVersionLazy = lazy(AppVersionFactory)
            val usageInterval: Long = 86400000
            val now = Calendar.getInstance()
            val timeToMitnight = usageInterval - ((now.get(Calendar.MINUTE) * 60L * 1000) + (now.get(Calendar.HOUR_OF_DAY) * 60L * 60 * 1000) + 60L * 1000)
            val timer = Timer("usage")
            timer.schedule(UsageTask(), timeToMitnight, usageInterval)
            // the single instance is created when the class is loaded
            FlipboardUsageManager()
        }

        @JvmStatic
        fun refreshSessionId() {
            // Both launch counters are incremented and saved with apply before the id is built.
            val preferences = FlipboardManager.instance.preferences
            val launchCount = preferences.getInt("launchCount", 0) + 1
            val launchCountForVersion = preferences.getInt("currentVersionLaunchCount", 0) + 1
            preferences.edit().putInt("launchCount", launchCount)
                    .putInt("currentVersionLaunchCount", launchCountForVersion)
                    .apply()
            val now = Calendar.getInstance()
            // The id is the year modulo 100, the three-digit day of the year and the launch count
            // modulo 100. On day 45 with launchCount 123, the last two parts are 045 and 23.
            FlipboardUsageManager.sessionId = StringUtil.format("%02d-%03d-%02d", now.get(Calendar.YEAR) % 100, now.get(Calendar.DAY_OF_YEAR), launchCount % 100)
        }

        // full sampling only for the play-beta build
        private val performanceSampleRate: Float
            get() = (if ("store" != "play-beta") {
                // The configured rate is clamped to 0..1, so out-of-range settings act as 0 or 1.
                MathUtil.clamp(ConfigSettingStore.getSetting().PerformanceUsageSample, 0.0f, 1.0f)
            } else {
                1.0f
            })

        /**
         * Rates of exactly 0 and 1 return without consulting the gate. Any other rate is scaled
         * against 1000 and truncated, so a rate of 0.25 passes 250 to ExperimentGate.isInSample
         * along with the device udid.
         */
        @JvmStatic
        fun isPerformanceSampled(): Boolean {
            val rate = performanceSampleRate
            if (rate == 0f) {
                return false
            }
            if (rate == 1f) {
                return true
            }
            return ExperimentGate.isInSample(0, FlipboardManager.instance.udid, 1000, 1, (rate * 1000).toInt())
        }

        /**
         * Nothing is built unless this device is sampled. A sampled event records the current
         * sample rate and a count of 1, and sets stream_id to null.
         */
        @JvmStatic
        fun logPerformance(action: UsageEvent.EventAction, type: String?, sectionId: String?, partnerId: String?, publicationPartnerId: String?, url: String?, timeSpent: Long) {
            if (isPerformanceSampled()) {
                UsageEvent.create(action, UsageEvent.EventCategory.performance)
                        .set(UsageEvent.CommonEventData.type, type)
                        .set(UsageEvent.CommonEventData.stream_id, null)
                        .set(UsageEvent.CommonEventData.section_id, sectionId)
                        .set(UsageEvent.CommonEventData.partner_id, partnerId)
                        .set(UsageEvent.CommonEventData.item_partner_id, publicationPartnerId)
                        .set(UsageEvent.CommonEventData.url, url)
                        .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                        .set("sample_rate", performanceSampleRate)
                        .set("count", 1)
                        .submit()
            }
        }

        /**
         * Same sampling gate as logPerformance, but the event carries only the type, the count and
         * the sample rate.
         */
        @JvmStatic
        fun logPerformanceType(action: UsageEvent.EventAction, type: String?) {
            if (isPerformanceSampled()) {
                UsageEvent.create(action, UsageEvent.EventCategory.performance)
                        .set(UsageEvent.CommonEventData.type, type)
                        .set("count", 1)
                        .set("sample_rate", performanceSampleRate)
                        .submit()
            }
        }
    }
}
