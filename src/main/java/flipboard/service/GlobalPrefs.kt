package flipboard.service

import android.content.SharedPreferences

/**
 * Global shared preferences, created on first access.
 */
public val globalSharedPrefs: SharedPreferences by lazy { flipboard.service.createGlobalSharedPrefs() }

/**
 * The app's one preferences file, shared by every user of the app (FlipboardManager.preferences
 * is the same file).
 */
object GlobalPrefs {
    @JvmStatic
    fun getGlobalSharedPrefs(): SharedPreferences = globalSharedPrefs
}

internal fun createGlobalSharedPrefs(): SharedPreferences =
        flipboard.app.AppInfo.app.getSharedPreferences("flipboard_settings", android.content.Context.MODE_PRIVATE)
