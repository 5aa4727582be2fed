package flipboard.service

import flipboard.io.AdBlocker
import flipboard.model.ConfigSetting
import rx.functions.Action1

/**
 * Reacts to a new config setting, handling steps in a fixed order. It first syncs the user if
 * needed, then notifies the manager, then refreshes the ad blocker from that setting.
 */
internal object ConfigSettingHandler : Action1<Any?> {
    override fun call(o: Any?) {
        // The cast throws if anything other than a ConfigSetting is emitted.
        val cs = o as ConfigSetting
        if (FlipboardManager.instance.user.needsSync()) {
            FlipboardManager.instance.syncUser(FlipboardManager.instance.user)
        }
        FlipboardManager.instance.onConfigSettingUpdated()
        AdBlocker.refreshFromConfig(cs)
    }
}
