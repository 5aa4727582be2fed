package flipboard.service

import flipboard.app.AppInfo
import flipboard.json.JsonParser
import flipboard.json.TypeReference
import flipboard.model.ConfigSetting
import flipboard.toolbox.MathUtil
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.rx.DefaultSubscriber
import flipboard.toolbox.rx.EventBus
import flipboard.util.FlipboardUtils
import flipboard.util.logThrowable

import java.io.File
import rx.Observable
import rx.functions.Action1

/*
 * Provides access to config.json. See [ConfigSetting] for the data model in config.json.
 */

private var currentSetting: ConfigSetting? = null
private val settingSubject = EventBus<ConfigSetting>()
private val lock = Any()

public fun getSettingSubject(): EventBus<ConfigSetting> {
    return settingSubject
}

private fun publishSetting(setting: ConfigSetting?) {
    if (setting != null) {
        currentSetting = setting
        settingSubject.post(setting)
    }
}

/**
 * Returns the current [ConfigSetting], reading config.json if none has been set yet. Changes to config.json are
 * published to [settingSubject].
 *
 * @return the current ConfigSetting object, or an empty one if config.json could not be read.
 */
public val setting: ConfigSetting
    get() {
        // The lock makes the null check and the first load one step, so concurrent first callers
        // do not each read the file.
        synchronized (lock) {
            var setting = currentSetting
            if (setting == null) {
                val file = FlipboardManager.getService("config.json")
                // Publish a fresh setting whenever config.json changes
                file.asObservable().doOnNext(Action1<WatchedFile> { publishSetting(readSettingFromFile(it)) }).subscribe()
                // Read the current local copy
                setting = readSettingFromFile(file)
                if (setting != null) {
                    publishSetting(setting)
                } else {
                    // Can't continue with null setting object; return an empty one
                    setting = ConfigSetting()
                    currentSetting = setting

                    logThrowable(IllegalStateException("Didn't have a valid config.json at launch"),
                            FlipboardUtils.Severity.WARNING, null)
                }
            }
            return setting
        }
    }

private fun readSettingFromFile(c: WatchedFile): ConfigSetting? {
    // For example, ".../config.json" gets the cached copy ".../config.json_processed".
    val processedPath = c.localFile.absolutePath + "_processed"
    val processedSettingFile = File(processedPath)

    // Try processed file (fast path)
    if ((c.cacheHeaders.second as String?) ==
            FlipboardManager.preferences.getString("pref_key_config_json_last_modified_timestamp", null)) {
        // The processed copy is used only when the download's second cache header value equals the
        // one saved after that copy was written.
        if (processedSettingFile.exists()) {
            val setting = JsonParser.parse(processedSettingFile, ConfigSetting::class.java)
            if (setting != null) {
                return setting
            }
        }
    }

    // Try actual downloaded file (slow path)
    val data = c.readLocalBytes()

    var unprocessedSetup: MutableMap<String, Any>?
    try {
        unprocessedSetup = JsonParser.parse(data, object : TypeReference<Map<String, Any>>() {}.type)
    } catch (e: Exception) {
        // A malformed download yields null, and the caller falls back.
        return null
    }

    if (unprocessedSetup != null) {
        val currentDeviceIdiom = AppInfo.getDeviceType()
        // Entries under "idioms" for this device type override top-level keys. For type T,
        // {"x":1,"idioms":{"T":{"x":2}}} becomes {"x":2}. Without an entry for T, "idioms" stays.
        if (unprocessedSetup.containsKey("idioms")) {
            val allIdioms = MathUtil.getNestedMap(unprocessedSetup, "idioms")
            if (allIdioms.containsKey(currentDeviceIdiom)) {
                val idiom = MathUtil.getNestedMap(allIdioms, currentDeviceIdiom)
                unprocessedSetup.putAll(idiom)
                unprocessedSetup.remove("idioms")
            }
        }
        // Round-trips through JSON to turn the merged map into a ConfigSetting.
        val processedJson = JsonParser.toJson(unprocessedSetup)
        val newSetting = JsonParser.parse(processedJson, ConfigSetting::class.java)
        if (newSetting != null) {
            // Cache the processed setting and remember which download it came from
            ObservableUtil.schedule(Observable.just(processedSettingFile)).doOnNext(Action1<Any> {
                JsonParser.writeToFile(newSetting, processedSettingFile)
                FlipboardManager.preferences.edit().putString("pref_key_config_json_last_modified_timestamp", c.cacheHeaders.second as String?).apply()
            })
            .doOnError(Action1<Throwable> { }).subscribe(DefaultSubscriber())
            return newSetting
        }
    }

    return null
}

object ConfigSettingStore {
    @JvmStatic
    fun getSetting(): ConfigSetting = setting

    /** The same setting as a property, as Kotlin callers read it. */
    @get:JvmName("settingProperty")
    val setting: ConfigSetting get() = flipboard.service.setting
}
