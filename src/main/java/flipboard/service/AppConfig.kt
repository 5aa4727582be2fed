package flipboard.service

import flipboard.model.ConfigSetting

/**
 * The app's configuration from config.json (see [ConfigSettingStore]).
 */
object AppConfig {
    @JvmStatic
    fun get(): ConfigSetting = ConfigSettingStore.getSetting()
}
