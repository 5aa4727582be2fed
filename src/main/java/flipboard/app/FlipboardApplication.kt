/*
 * Boots the app process and lets other threads wait until the boot is done. The constructor
 * creates the cold-start trace and publishes the instance; onCreate starts that trace and, holding
 * bootLock, runs the setup steps in order: JSON types, logging, locale override, preference
 * upgrades, device checks, launch counters, Rx and analytics wiring. It ends by setting appReady
 * and waking threads blocked in awaitReady. A small screen or a heap under 32 MB sets
 * AppInfo.initialized to false without stopping the rest of setup. stopColdStartTrace ends the
 * trace once and clears it.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.support.multidex.MultiDex
import android.util.DisplayMetrics
import android.webkit.WebView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.facebook.l
import com.google.firebase.perf.a_2
import com.google.firebase.perf.metrics.Trace
import flipboard.app.flipping.FlipStateNotifier
import flipboard.app.flipping.RxErrorHandler
import flipboard.experiments.ExperimentManager
import flipboard.json.JsonParser
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.ViewUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Log2
import java.util.Locale
import rx.functions.Func0

public open class FlipboardApplication : Application() {
    @JvmField
    var mainHandler: Handler? = null

    @JvmField
    var mainThread: Thread? = null

    /**
     * Created during construction, started in onCreate and stopped by stopColdStartTrace, after
     * which it stays null.
     */
    private var coldStartTrace: Trace? = null
    /**
     * Runs in the constructor, before attachBaseContext and onCreate, so the companion instance is
     * set before either.
     */
    init {
        a_2.a()
        coldStartTrace = a_2.a("app_cold_start")
        instance = this

        UsageEvent.getUsageManager = Func0 { FlipboardUsageManager.instance }

    }

    public override fun onCreate() {
        // The !! holds because the constructor always assigns the trace before onCreate.
        coldStartTrace!!.start()
        mainHandler = Handler()
        mainThread = Thread.currentThread()
        // Everything up to appReady runs under bootLock, so a thread in awaitReady cannot see a
        // half-finished setup.
        synchronized(FlipboardApplication.bootLock) {

            ViewUtil.enabled = false
            JsonParser.registerTypes(TocSection::class.java,
                    UserState.Data::class.java, UserState.MutedAuthor::class.java)
            super.onCreate()

            val t0 = SystemClock.elapsedRealtime()
            l.a(AppInfo.getApplication())
            Log2.Setup.initialize()

            AppInfo.refWatcher = com.squareup.leakcanary.RefWatcher.DISABLED

            AppInfo.migrateStoreVersion(GlobalPrefs.getGlobalSharedPrefs())
            var locale: String? = GlobalPrefs.getGlobalSharedPrefs().getString("locale_override", null)
            if (locale != null) {
                Log2.logger.warn("overriding locale: %s", locale)
                // Overrides look like "language_COUNTRY"; a bare language reuses itself as country
                var i: Int = locale.indexOf('_', 0)
                if (i < 0) {
                    i = locale.length
                    locale = locale + "_" + locale.toUpperCase()
                }
                val laungauge: String = locale.substring(0, i)
                val country: String = locale.substring(i + 1)
                val l: Locale = Locale(laungauge, country)
                // Both the JVM default and the base context's resources are changed, so resource
                // lookups use the override as well.
                Locale.setDefault(l)
                val conf: Configuration = Configuration()
                conf.locale = l
                AppInfo.getApplication().getBaseContext().getResources()
                        .updateConfiguration(conf,
                                AppInfo.getApplication().getBaseContext().getResources().getDisplayMetrics())
            }
            GlobalPrefs.getGlobalSharedPrefs().edit().putInt("analytics_tracker", 0).apply()
            AppInfo.upgradePreferences(GlobalPrefs.getGlobalSharedPrefs())
            AppInfo.applyRtlLocale()
            if (AppInfo.startTracing) {
                // Runs AppStartupRunnable 10000 ms, which is ten seconds, after boot.
                FlipboardManager.postDelayed2(10000L, AppStartupRunnable.getInstance())
            }
            if ("store" == "play-beta") {
                GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(AppInfo.WAS_EVER_EXTERNAL_BETA_KEY, true).apply()
            }
            when (AppInfo.resources.getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> {
                    Log2.logger.warn("screen size too small")
                    AppInfo.initialized = false
                }
            }
            // 32 * 1048576 is 32 MB in bytes; a 24 MB heap logs "24 mB" and marks the app as not
            // initialized.
            if (Runtime.getRuntime().maxMemory() < 32 * 1048576) {
                Log2.logger.warn("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / 1048576)
                AppInfo.initialized = false
            }
            AppInfo.applyFontScale()
            // A stored 0 means no first launch has been recorded, so the first time is written
            // once and kept afterwards.
            if (GlobalPrefs.getGlobalSharedPrefs().getLong("firstLaunchTime", 0L) == 0L) {
                GlobalPrefs.getGlobalSharedPrefs().edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
            }
            AppInfo.launchCount = AppInfo.getStoredLaunchCount()
            AppInfo.checkVersionUpgrade()
            // Read after checkVersionUpgrade, so it reflects whatever that call stored; defaults
            // to 1 when unset.
            AppInfo.buildCount = GlobalPrefs.getGlobalSharedPrefs().getInt("currentVersionLaunchCount", 1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // This API exists only from Lollipop on; any exception it throws is printed
                    // and boot continues.
                    WebView.enableSlowWholeDocumentDraw()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            com.flipboard.a.c_2.setJsonSerializer(AppJsonSerializer())
            FlipStateNotifier.getInstance().filter(AppInitMapper.getInstance()).subscribe(AppInitSubscriber.getInstance())

            // Despite its name, this stores how long the setup since t0 took, in milliseconds.
            AppInfo.sessionStartTime = SystemClock.elapsedRealtime() - t0
            AppInfo.upgradeChecked = true
            RxErrorHandler.handler = AppUsageHandler.getInstance()

            val af: AdjustConfig = AdjustConfig(AppInfo.getApplication(), "YOUR_ADJUST_APP_TOKEN", "production")
            Adjust.onCreate(af)
            AppInfo.getApplication().registerActivityLifecycleCallbacks(ActivityTracker())

            // Set and signalled while still holding the lock, after all setup above has run.
            appReady = true
            FlipboardApplication.bootLock.notifyAll()
        }
        // Runs outside the lock, so waiters may resume before this list group is applied; the
        // preference defaults to "0".
        ExperimentManager.applyListGroup(FlipboardManager.preferences.getString("pref_key_follow_discovery_insert", "0"))
    }

    /** The app came back to the front: usage counts a new session from here. */
    fun onEnterForeground() {
        FlipboardUsageManager.refreshSessionId()
    }

    /**
     * Stops and clears the app cold start trace.
     */
    @Synchronized public fun stopColdStartTrace() {
        if (coldStartTrace != null) {
            coldStartTrace!!.stop()
        }
        coldStartTrace = null
    }

    protected override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Lollipop and later load multiple dex files natively, so MultiDex is installed only on
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    /**
     * Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws, so
     * the flag is added after logging the call with a stack trace.
     */
    public override fun startActivity(intent: Intent) {
        Log2.logger.error(RuntimeException("Activity started from application context"))
        Log2.logger.warn("Starting Activity from Application context, " + "we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Font scale and RTL locale settings are applied again whenever the configuration changes.
        AppInfo.applyFontScale()
        AppInfo.applyRtlLocale()
    }

    companion object {
        lateinit var instance: FlipboardApplication
        private val bootLock: Object = Object()
        private var appReady: Boolean = false

        /**
         * Blocks for up to five seconds until onCreate has finished its setup.
         */
        @JvmStatic
        public fun awaitReady() {
            // Returns at once if setup is done; otherwise waits once for notifyAll, the 5000 ms
            // timeout or an interrupt, and returns in each case, even if setup is still running.
            synchronized(FlipboardApplication.bootLock) {
                if (!FlipboardApplication.appReady) {
                    try {
                        FlipboardApplication.bootLock.wait(5000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

}
