package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Reads and writes onboarding values in the app preferences.
 */
object OnboardingPrefs {
@JvmStatic
fun putPreferenceInt(key: String?, value: Int) {
    FlipboardManager.instance.preferences.edit().putInt(key, value).apply()
}

@JvmStatic
fun getOnboardingState(): Int {
    // A stored value of zero or less is replaced by 1 and saved, so callers only ever get a state
    // of at least 1.
    var state = FlipboardManager.instance.preferences.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
    if (state <= 0) {
        state = 1
        putPreferenceInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
    }

    return state
}
}
