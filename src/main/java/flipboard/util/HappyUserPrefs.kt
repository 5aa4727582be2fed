/*
 * Keeps happy-user and active-user counters in the app preferences and judges them against
 * thresholds from ConfigSettingStore. Calls to pulse() push one shared token into a serialized
 * subject, and the stream, passed through Operators.Throttle, is handed to FlipCountIncrementer,
 * which adds each batch's size to the flip count under flipsKey. resetCrashState() stamps the
 * crash time and clears the flip and detail-view counters that isHappyUser() later compares.
 * recordAppLaunch() keeps a set of recent launch timestamps. The pending-rate flag is a
 * synchronized one-shot that consumePendingRate() reads and clears.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.text.format.DateUtils
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.Operators
import flipboard.toolbox.ObservableUtil
import java.util.concurrent.TimeUnit
import rx.subjects.PublishSubject
import rx.subjects.Subject

/**
 * Tracks crashes, flips, detail views and app launches to tell whether the user is a happy, active user.
 */
object HappyUserPrefs {

    private var PREFS_KEY_CRASH = "happy_user_key_last_crash"
    private var HAPPY_USER_KEY_FLIPS = "happy_user_key_flips_since_last_crash"
    var HAPPY_USER_KEY_DETAIL_VIEWS = "happy_user_key_detail_views_since_last_crash"
    private var ACTIVE_USER_KEY_APP_LAUNCHES = "active_user_key_app_launches"
    /**
     * The same object is sent on every pulse, so only the number of emissions matters; it is
     * assigned in init after the subscription exists.
     */
    private var pulseToken: Any? = null
    /**
     * Serialized so that pulse() may be called from several threads without breaking the subject's
     * emission contract.
     */
    private var pulseSubject: Subject<Any, Any> = PublishSubject.create<Any>().toSerialized()

    var RATE_STATE = "rate_state"

    var STATE_YES = "yes"

    var STATE_NO = "no"

    var STATE_LATER = "later"

    var RATE_LAUNCH = "rate_launch"

    var RATE_TIME = "rate_time"

    private var pendingRate: Boolean = false

    val flipsKey get() = HAPPY_USER_KEY_FLIPS

    init {
        pulseSubject.asObservable()
                .compose(Operators.Throttle(TimeUnit.SECONDS))
                .subscribe(FlipCountIncrementer)

        // Assigned here, so pulse() finds a non-null token once the object has been initialised.
        pulseToken = Any()
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun resetCrashState() {
        // Uses commit, which writes synchronously, where the other writes here use apply.
        FlipboardManager.instance.preferences.edit()
                .putLong(PREFS_KEY_CRASH, System.currentTimeMillis())
                .remove(HAPPY_USER_KEY_FLIPS)
                .remove(HAPPY_USER_KEY_DETAIL_VIEWS)
                .commit()
    }

    @JvmStatic
    fun pulse() {
        pulseSubject.onNext(pulseToken!!)
    }

    @JvmStatic
    fun incrementDetailViews() {
        // Read-then-write without locking, so two concurrent calls can both read the same count
        // and lose one increment.
        FlipboardManager.instance.preferences.edit().putInt(HAPPY_USER_KEY_DETAIL_VIEWS,
                FlipboardManager.instance.preferences.getInt(HAPPY_USER_KEY_DETAIL_VIEWS, 0) + 1).apply()
    }

    /**
     * Records an app launch and drops launches older than the active-user period.
     */
    @JvmStatic
    fun recordAppLaunch() {
        // Launches are stored as strings holding epoch milliseconds.
        val launchesStrings = FlipboardManager.instance.preferences.getStringSet(ACTIVE_USER_KEY_APP_LAUNCHES, HashSet())!!
        val launchesLongs = launchesStrings.map { it.toLong() }
        val maxActiveTime = ConfigSettingStore.getSetting().ActiveUserMinimumAppUsesPeriod
        // Keeps launches newer than the period, e.g. with a period of 7 days, a launch 8 days ago
        // is dropped and one 6 days ago is kept.
        val recentLaunchTimes = launchesLongs.filter {
            val elapsedTimeSinceLaunch = System.currentTimeMillis() - it
            elapsedTimeSinceLaunch < maxActiveTime * DateUtils.DAY_IN_MILLIS
        }
        val updatedLaunchTimes = recentLaunchTimes.map { it.toString() }.toMutableSet()
        // The set collapses a second launch recorded in the same millisecond into one entry.
        updatedLaunchTimes.add(System.currentTimeMillis().toString())
        FlipboardManager.instance.preferences.edit().putStringSet(ACTIVE_USER_KEY_APP_LAUNCHES, updatedLaunchTimes).apply()
    }

    /**
     * Tells whether the user counts as a happy, active user.
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        val preferences = FlipboardManager.instance.preferences
        val configSetting = ConfigSettingStore.getSetting()
        var lastCrashTime = preferences.getLong(PREFS_KEY_CRASH, 0)
        // With no crash stored, the current time is saved as the crash time, so a new user fails
        // the days-since-crash check until that period has passed.
        if (lastCrashTime == 0L) {
            lastCrashTime = System.currentTimeMillis()
            FlipboardManager.instance.preferences.edit().putLong(PREFS_KEY_CRASH, lastCrashTime).apply()
        }
        // For example, with a minimum of 3 days and a crash 2 days ago, the user is not happy.
        if (System.currentTimeMillis() - lastCrashTime < configSetting.HappyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS) {
            return false
        }

        val flipCount = preferences.getInt(HAPPY_USER_KEY_FLIPS, 0)
        if (flipCount < configSetting.HappyUserMinimumFlipsSinceLastCrash) {
            return false
        }

        val detailViewsCount = preferences.getInt(HAPPY_USER_KEY_DETAIL_VIEWS, 0)
        if (detailViewsCount < configSetting.HappyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }

        if (configSetting.HappyUserHasOwnLocale && !FlipboardUtils.shouldShowComposeClearWarning()) {
            return false
        }

        // Connected services are counted without the one whose id is "flipboard".
        if (FlipboardManager.getAvailableConfigServices().filter {
            it.id != "flipboard"
        }.size < configSetting.HappyUserMinimumConnectedServices) {
            return false
        } else {
            // Counts the stored launches as they are, since only recordAppLaunch() prunes old
            // ones.
            val launches = FlipboardManager.instance.preferences.getStringSet(ACTIVE_USER_KEY_APP_LAUNCHES, emptySet())!!
            if (launches.size < configSetting.ActiveUserMinimumAppUsesLastPeriod) {
                return false
            } else {
                if (FlipboardManager.instance.user.getMagazines().size < configSetting.ActiveUserMinimumMagazineCount) {
                    return false
                }
                // When no account is required, meeting the magazine count is enough; otherwise a
                // "flipboard" account must exist.
                if (!configSetting.ActiveUserHasAccount) {
                    return true
                }
                if (FlipboardManager.instance.user.getAccount("flipboard") != null) {
                    return true
                }
            }
        }

        // Reached only when an account is required and none is found.
        return false
    }

    @JvmStatic
    @Synchronized
    fun markPendingRate() {
        pendingRate = true
    }

    @JvmStatic
    @Synchronized
    fun consumePendingRate(): Boolean {
        // Returns the flag and clears it in one synchronized step, so only one caller sees each
        // mark.
        val pending = pendingRate
        pendingRate = false
        return pending
    }
}
