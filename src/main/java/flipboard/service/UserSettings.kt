package flipboard.service

import android.content.SharedPreferences

/**
 * The user's settings, kept in the app's preferences.
 */
object UserSettings {
    fun preferences(): SharedPreferences = FlipboardManager.preferences
}
