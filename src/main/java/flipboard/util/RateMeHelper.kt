package flipboard.util

import flipboard.app.AppInfo
import flipboard.service.FlipboardManager

/**
 * When to offer the "rate this app" card in a section: to a happy user (see [HappyUserPrefs]) who
 * has not answered yes or no, at most once per app launch. The pages record the launch count and
 * the time under [launchCountKey] and [lastShownKey] when they put the card in.
 */
object RateMeHelper {
    @JvmField
    val launchCountKey = HappyUserPrefs.RATE_LAUNCH

    @JvmField
    val lastShownKey = HappyUserPrefs.RATE_TIME

    /** A flip in a section counts toward being a happy user. */
    @JvmStatic
    fun countFlip() {
        val prefs = FlipboardManager.instance.preferences
        prefs.edit().putInt(HappyUserPrefs.flipsKey, prefs.getInt(HappyUserPrefs.flipsKey, 0) + 1).apply()
    }

    @JvmStatic
    fun shouldShow(): Boolean {
        val prefs = FlipboardManager.instance.preferences
        val answer = prefs.getString(HappyUserPrefs.RATE_STATE, null)
        if (answer == HappyUserPrefs.STATE_YES || answer == HappyUserPrefs.STATE_NO) {
            return false
        }
        if (prefs.getInt(launchCountKey, -1) == AppInfo.getLaunchCount()) {
            return false
        }
        return HappyUserPrefs.isHappyUser()
    }
}
