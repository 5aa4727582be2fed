package flipboard.service

import flipboard.model.ConfigSetting

/**
 * The app's configuration from config.json (see [ConfigSettingStore]).
 */
object AppConfig {
    /** Whether this is a developer build (debug hooks on); this build is a release one. */
    const val DEBUG = false

    @JvmStatic
    fun get(): ConfigSetting = ConfigSettingStore.getSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = get()

    @JvmStatic
    fun getSettings(): ConfigSetting = get()
}
