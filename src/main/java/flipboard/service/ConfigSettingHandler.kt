package flipboard.service

import e.c.b_2
import flipboard.io.AdBlocker
import flipboard.model.ConfigSetting

internal object ConfigSettingHandler : b_2<Any?> {
    override fun call(o: Any?) {
        val cs = o as ConfigSetting
        if (FlipboardManager.instance.user.needsSync()) {
            FlipboardManager.instance.syncUser(FlipboardManager.instance.user)
        }
        FlipboardManager.instance.onConfigSettingUpdated()
        AdBlocker.refreshFromConfig(cs)
    }
}
