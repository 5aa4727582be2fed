/*
 * A single process-wide object answers questions about the app and the device: version and build
 * values, launch and session counters, text descriptions of the hardware and screen, the tablet
 * and orientation choice, and one-time preference migrations. Its two init blocks run in source
 * order on first access. The first marks the object initialized and starts a FlipboardAppTask, and
 * the second fills the set of legacy preference keys. Several values (isTablet, screenInches,
 * availableTemplates, appVersion) are lazy, so they are computed once and do not follow later
 * configuration or preference changes. Settings are read through GlobalPrefs and written through
 * FlipboardManager's preferences.
 */
package flipboard.app

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.Log
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsFragment
import flipboard.app.flipping.CoverViewBase
import flipboard.gui.section.SectionTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.GlobalPrefs
import flipboard.service.FlipboardManager
import flipboard.toolbox.MathUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.ViewUtil
import java.io.BufferedReader
import java.io.FileReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object AppInfo {
    /**
     * Exposes the object itself as a static field, so Java callers can reach members through an
     * instance.
     */
    @JvmField
    val instance: AppInfo = this
    var refWatcher: com.squareup.leakcanary.RefWatcher? = null
    var debugTracingEnabled = false
    /**
     * Resolved on every access from FlipboardApplication.instance, so resources and assets work
     * only once the application has been created.
     */
    val app: FlipboardApplication
        get() = FlipboardApplication.instance
    @JvmStatic
    val resources: Resources
        get() = app.resources

    /** The resources, under the second name that callers use. */
    @JvmStatic
    fun getResources2(): Resources = resources

    @JvmStatic
    fun getAppResources(): Resources = resources
    @JvmStatic
    val assets: AssetManager
        get() = app.assets

    @JvmStatic
    fun getApplication(): FlipboardApplication = app
    /**
     * Fallback epoch-millisecond time used by isAfterBuildTime when no build date can be parsed.
     */
    private val appBuildTime = 1354320000000L
    /**
     * Zero means not yet computed; isAfterBuildTime fills it once and reuses it.
     */
    private var installTime: Long = 0
    var initialized = false
    @JvmField
    var launchCount = 0
    @JvmField
    var buildCount = 0
    @JvmField
    var sessionStartTime: Long = 0
    var upgradeChecked = false
    /**
     * Caches MemTotal in bytes (the kB figure times 1024) for getDeviceInfo; -1 means
     * /proc/meminfo has not been read, and 0 means parsing found nothing.
     */
    private var totalMemoryKb = -1L

    const val startTracing = false

    /**
     * Runs before the later init block, so preferenceKeys is not yet filled while this block and
     * the task it starts are running.
     */
    init {
        if (startTracing) {
            Debug.startMethodTracing("20sec")
        }

        initialized = true

        FlipboardAppTask().execute()
    }

    /**
     * The version name, build number and their joined form are also written as literals in
     * checkVersionUpgrade, so they must be changed together.
     */
    @JvmStatic
    val appVersionName: String
        get() = "4.0.15"

    @JvmStatic
    fun versionString(): String {
        return "4.0.15"
    }

    @JvmStatic
    fun buildNumber(): Int {
        return 4219
    }

    /**
     * Release and SDK level joined by a slash, for example "9/28".
     */
    val osVersion: String
        get() = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT

    val deviceModel: String
        get() {
            return Build.MANUFACTURER + "," + Build.MODEL
        }

    val isInitialized: Boolean
        get() = initialized

    fun getLaunchCount(): Int {
        return launchCount
    }

    fun getBuildCount(): Int {
        return buildCount
    }

    /**
     * "apad" or "aphone", taken from the cached isTablet.
     */
    @JvmStatic
    fun getDeviceType(): String {
        return if (isTablet) "apad" else "aphone"
    }

    fun getSessionStartTime(): Long {
        return sessionStartTime
    }

    fun resetSessionStartTime() {
        sessionStartTime = 0
    }

    /**
     * The !! throws NullPointerException if the application has not stored its main handler yet;
     * getUiThread behaves the same way.
     */
    fun getUiHandler(): Handler {
        return FlipboardApplication.instance.mainHandler!!
    }

    fun getUiThread(): Thread {
        return FlipboardApplication.instance.mainThread!!
    }

    /**
     * The preference holds a percentage string that parseInt must accept. For example, "120" gives
     * a scale of 1.2, and at density 2.0 that is 1.2*2*8=19.2, rounded to 19, then /8=2.375. The
     * result always lands on a multiple of 1/8. Nothing changes if the key is absent.
     */
    fun applyFontScale() {
        val sharedPrefs = GlobalPrefs.getGlobalSharedPrefs()
        if (sharedPrefs.contains("pref_font_size")) {
            val fontScale = Integer.parseInt(sharedPrefs.getString("pref_font_size", "100")) / 100.0f
            val metrics = resources.displayMetrics
            metrics.scaledDensity = Math.round(fontScale * metrics.density * 8.0f) / 8.0f
        }
    }

    /**
     * Builds "cpus=n,mem=used/max,disk=used/total,cpufreq(min,max,cur)=a,b,c,MemTotal=bytes". Here
     * freeBytes is the total size of /data, and freeBytes2 is that total minus the free blocks.
     * Each unreadable sysfs file shows as "unknown".
     */
    fun getDeviceInfo(): String {
        val stat = StatFs("/data")
        val freeBytes = stat.blockSizeLong * stat.blockCountLong
        val freeBytes2 = freeBytes - stat.blockSizeLong * stat.freeBlocksLong
        val runtime = Runtime.getRuntime()
        val sb = StringBuilder()
        sb.append("cpus=").append(runtime.availableProcessors())
                .append(",mem=").append(MathUtil.formatBytes(runtime.totalMemory() - runtime.freeMemory()))
                .append("/").append(MathUtil.formatBytes(runtime.maxMemory()))
                .append(",disk=").append(MathUtil.formatBytes(freeBytes2)).append("/").append(MathUtil.formatBytes(freeBytes))
                .append(",cpufreq(min,max,cur)=")
                .append(readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"))
                .append(",")
                .append(readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))
                .append(",")
                .append(readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"))
                .append(",MemTotal=")
        var MemTotal: Long
        if (totalMemoryKb < 0) {
            // Only the first line is read; spaces are stripped and the text lowercased. For
            // example, "MemTotal:  3882816 kB" becomes "memtotal:3882816kb", and the text between
            // index i1+9 (the length of "memtotal:") and "kb" is 3882816, giving 3975843840 bytes.
            val memInfo = readFirstLine("/proc/meminfo").replace(" ".toRegex(), "").toLowerCase()
            val i1 = memInfo.indexOf("memtotal:")
            val i2 = memInfo.indexOf("kb")
            MemTotal = 0
            // If either marker is missing, 0 is cached, so the file is not read again.
            if (i1 >= 0 && i2 >= 0) {
                MemTotal = java.lang.Long.parseLong(memInfo.substring(i1 + 9, i2)) * 1024
            }
            totalMemoryKb = MemTotal
        } else {
            MemTotal = totalMemoryKb
        }
        sb.append(MemTotal)
        return sb.toString()
    }

    /**
     * Any exception while opening or reading yields "unknown". Both reader and file are closed
     * afterwards, and errors while closing are ignored.
     */
    private fun readFirstLine(filePath: String): String {
        var fs: FileReader? = null
        var reader: BufferedReader? = null
        try {
            fs = FileReader(filePath)
            reader = BufferedReader(fs)
            return reader.readLine()
        } catch (e: Exception) {
            return "unknown"
        } finally {
            try {
                if (reader != null) {
                    reader.close()
                }
                if (fs != null) {
                    fs.close()
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Returns
     * "size=bucket,diagonal,WxH,density=name,xdpixydpi,densityDpi=n,density=f,scaledDensity=f". A
     * size bucket or density with no matching name is shown as its raw number.
     */
    fun getScreenInfo(): String {
        val metrics = resources.displayMetrics
        val inches = getScreenDiagonal(metrics)

        val size: String
        when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> size = "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> size = "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> size = "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> size = "xlarge"
            else -> size = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK).toString()
        }

        val density: String
        when (metrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> density = "low"
            DisplayMetrics.DENSITY_MEDIUM -> density = "medium"
            // 213 is matched directly and labelled "tv".
            213 -> density = "tv"
            DisplayMetrics.DENSITY_HIGH -> density = "high"
            DisplayMetrics.DENSITY_XHIGH -> density = "xhigh"
            else -> density = metrics.densityDpi.toString()
        }

        val sb = StringBuilder()
        sb.append("size=").append(size)
                .append(",").append(inches)
                .append(",").append(metrics.widthPixels).append("x").append(metrics.heightPixels)
                .append(",density=").append(density)
                .append(",").append(metrics.xdpi).append("x").append(metrics.ydpi)
                .append(",densityDpi=").append(metrics.densityDpi)
                .append(",density=").append(metrics.density)
                .append(",scaledDensity=").append(metrics.scaledDensity)

        return sb.toString()
    }

    fun getStoredLaunchCount(): Int {
        // Defaults to 1 when no count has been stored.
        return GlobalPrefs.getGlobalSharedPrefs().getInt("launchCount", 1)
    }

    /**
     * A change of version name rewrites lastLaunchedVersion, resets currentVersionLaunchCount to 1
     * and, when this version parses higher than the stored app_version_value override, drops that
     * override and calls resetAppVersion. A change of version plus build separately resets
     * update_alert_count.
     */
    fun checkVersionUpgrade() {
        val sharedPrefs = GlobalPrefs.getGlobalSharedPrefs()
        if ("4.0.15" != sharedPrefs.getString("lastLaunchedVersion", null)) {
            FlipboardManager.instance.preferences.edit()
                    .putString("lastLaunchedVersion", "4.0.15")
                    .putInt("currentVersionLaunchCount", 1)
                    .apply()

            val lastLaunchedVersion = FlipboardManager.parseVersion("4.0.15")
            val prefs = FlipboardManager.instance.preferences
            // The !! throws if both the stored value and the default are null.
            val storedAppVersion: String = prefs.getString("app_version_value", SettingsFragment.APP_VERSION_DEFAULT)!!
            if (lastLaunchedVersion > FlipboardManager.parseVersion(storedAppVersion)) {
                prefs.edit().remove("app_version_value").apply()
                FlipboardManager.instance.resetAppVersion()
            }
        }

        if ("4.0.15.4219" != sharedPrefs.getString("lastLaunchedMinorVersion", null)) {
            FlipboardManager.instance.preferences.edit()
                    .putInt("update_alert_count", 0)
                    .putString("lastLaunchedMinorVersion", "4.0.15.4219")
                    .apply()
        }
    }

    /**
     * Synchronized so that installTime is computed by one thread only. It is the build date, in
     * "yyyy-MM-dd HH:mm, Z" format, minus one day (86,400,000 ms). A missing, "unknown" or
     * unparseable date falls back to appBuildTime, so parsing is not retried on later calls.
     */
    @Synchronized
    fun isAfterBuildTime(): Boolean {
        val now = System.currentTimeMillis()
        if (installTime == 0L) {
            val installDateUtcStr = ViewUtil.getBuildDate(app)
            if (installDateUtcStr != null && installDateUtcStr != "unknown") {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm, Z")
                try {
                    // One day before the parsed date
                    installTime = dateFormat.parse(installDateUtcStr).time - 1000 * 60 * 60 * 24
                } catch (e: ParseException) {
                    FlipboardActivity.log.error(e)
                }

            }
            if (installTime == 0L) {
                installTime = appBuildTime
            }
        }
        return now > installTime


    }

    /**
     * Evaluated once. smallestScreenWidthDp does not swap with rotation, so the answer holds in
     * both orientations.
     */
    @JvmStatic
    val isTablet: Boolean by lazy { isTablet() }

    /** [isTablet], under the second name that callers use. */
    @JvmStatic
    fun isTablet2(): Boolean = isTablet

    /**
     * A tablet is a device whose smallest screen width is at least 600dp (sw600dp and up).
     */
    @JvmName("detectTablet")
    private fun isTablet(): Boolean {
        return resources.configuration.smallestScreenWidthDp >= 600
    }

    @JvmStatic
    val isPhone: Boolean
        get() = !isTablet

    /**
     * The preference string must parse as an integer. "2" (the default) means portrait only on a
     * phone held upright, so a tablet always gets false; "1" means false; any other number means
     * true.
     */
    val isPortraitOrientation: Boolean
        get() {
            val sharedPrefs = GlobalPrefs.getGlobalSharedPrefs()
            val flipOrientation = Integer.parseInt(sharedPrefs.getString("pref_key_flip_orientation", "2"))
            if (2 == flipOrientation) {
                // Semi-auto: detect from the screen and phone/tablet
                return !isTablet && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            } else if (1 == flipOrientation) {
                return false
            } else {
                return true
            }
        }
    @JvmStatic
    val screenInches: Float by lazy { screenInches() }

    private fun screenInches(): Float = getScreenDiagonal(resources.displayMetrics)

    /**
     * Cached once. By contrast, findTemplateByName asks SectionTemplates again on each call,
     * matches names ignoring case, and returns null when nothing matches.
     */
    val availableTemplates: List<SectionPageTemplate> by lazy { availableTemplates() }

    private fun availableTemplates(): List<SectionPageTemplate> = SectionTemplates.getTemplates()

    @JvmStatic
    fun findTemplateByName(name: String): SectionPageTemplate? {
        return SectionTemplates.getTemplates().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    /**
     * Only on tablets, and only for the Hebrew ("iw"), Arabic, Persian and Urdu language codes,
     * both the JVM default locale and the resource configuration are switched to US English.
     */
    fun applyRtlLocale() {
        if (isTablet) {
            val language = resources.configuration.locale.getLanguage()
            if ("iw" == language || "ar" == language || "fa" == language || "ur" == language) {
                // apply LTR locale
                Locale.setDefault(Locale.US)
                val configuration = resources.configuration
                configuration.setLocale(Locale.US)
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
        }
    }

    /**
     * portraitOrientation is read from the preference at call time, so each call reflects the
     * current setting.
     */
    @JvmStatic
    fun createPullRefreshConfig(): CoverViewBase.PullRefreshConfig {
        val config = CoverViewBase.PullRefreshConfig()
        config.backgroundColor = ContextCompat.getColor(app, R.color.background_light)
        config.flipUpToLoadMoreText = app.getString(R.string.flip_up_to_load_more)
        config.releaseToLoadMoreText = app.getString(R.string.release_to_load_more)
        config.backgroundPattern = getDrawableById(R.drawable.background_pattern)
        config.pullRefreshDrawable = getDrawableById(R.drawable.pull_refresh)
        config.flipDownToRefreshText = app.getString(R.string.flip_down_to_refresh)
        config.releaseToRefreshText = app.getString(R.string.release_to_refresh)
        config.itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
        config.typeface = FlipboardManager.mediumTypeface
        config.loading = false
        config.portraitOrientation = AppInfo.isPortraitOrientation

        return config
    }

    private fun getDrawableById(resId: Int): Drawable? {
        return ResourcesCompat.getDrawable(resources, resId, null)
    }

    /**
     * Divides pixels by the dpi on each axis, then applies Pythagoras. For example, 1080x1920 at
     * 480 dpi gives 2.25 and 4.0 inches, and sqrt(21.0625)≈4.59.
     */
    fun getScreenDiagonal(metrics: DisplayMetrics): Float {
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        return Math.sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()).toFloat()
    }

    /**
     * The alarm must be scheduled before System.exit ends the process; it fires the intent about
     * 100 ms later. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
     * and the task flags start the activity in a fresh task.
     */
    fun restartApp(activity: Activity, restartIntent: Intent) {
        restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        val pendingIntent = PendingIntent.getActivity(activity, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val mgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        activity.moveTaskToBack(true)
        System.exit(0)
    }

    /**
     * Returns null when no refWatcher has been set.
     */
    fun watchObject(`object`: Any): Unit? {
        return refWatcher?.watch(`object`)
    }

    internal fun migrateStoreVersion(prefs: SharedPreferences) {
        if (!prefs.contains(INSTALLED_VERSION_KEY)
                && "store" != "internal"
                && "store" != "store") {
            val bundleFormat = FlipboardManager.instance.getBundleFormat()
            val installedVersion = StringUtil.valueOrDefault(bundleFormat, "store")
            prefs.edit().putString(INSTALLED_VERSION_KEY, installedVersion).apply()
            FlipboardManager.instance.clearBundleIdentifier()
        }
    }

    // Old preference keys that get upgraded to their new names.
    private val preferenceKeys: HashSet<String>

    /**
     * Holds the legacy keys that upgradePreferences may convert.
     */
    init {
        preferenceKeys = HashSet()
        preferenceKeys.add("application_mode")
        preferenceKeys.add("font_size")
        preferenceKeys.add("flip_orientation")
    }

    /**
     * retainAll changes the shared set in place, so the set can only shrink across calls and is
     * left holding just the keys present at the first call. Each old key must hold an int, which
     * is written back as a decimal string under the new key while the old key is removed. For
     * example, font_size 120 becomes pref_font_size "120", the form applyFontScale reads.
     */
    fun upgradePreferences(prefs: SharedPreferences) {
        // Make sure we're only updating preferences that exist in our set.
        val keys = prefs.all
        preferenceKeys.retainAll(keys.keys)

        Log.d("FlipboardApplication", "NewSettingsFragment.tryUpgradePreferences - Upgrading " + preferenceKeys.size + " preference(s).")

        val editor = prefs.edit()
        for (oldKey in preferenceKeys) {
            when (oldKey) {
                "application_mode" -> {
                    val applicationMode = String.format(Locale.US, "%d", prefs.getInt("application_mode", 2))
                    editor.putString("pref_app_mode", applicationMode).remove("application_mode")
                }
                "font_size" -> {
                    val fontSize = String.format(Locale.US, "%d", prefs.getInt("font_size", 100))
                    editor.putString("pref_font_size", fontSize).remove("font_size")
                }
                "flip_orientation" -> {
                    val flipOrientation = String.format(Locale.US, "%d", prefs.getInt("flip_orientation", 2))
                    editor.putString("pref_key_flip_orientation", flipOrientation).remove("flip_orientation")
                }
            }
        }
        editor.apply()
    }

    /**
     * For example, "4.0.15/4219,<manager version>". It is computed once, so a later
     * resetAppVersion does not change it.
     */
    val appVersion: String by lazy {
        appVersionName + "/" + buildNumber() + "," + FlipboardManager.instance.getAppVersion()
    }

    /**
     * True for every flavor except the Play Store one.
     */
    val reportBugEnabled: Boolean by lazy { !FlavorConfig.isPlayStore }


    const val WAS_EVER_EXTERNAL_BETA_KEY = "was_ever_external_beta"

    const val INSTALLED_VERSION_KEY = "installed_version"

    const val SCHEMA_VERSION = 1
}
