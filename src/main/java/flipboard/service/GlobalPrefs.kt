package flipboard.service

import android.content.SharedPreferences

/**
 * Global shared preferences, created on first access.
 */
public val globalSharedPrefs: SharedPreferences by lazy { flipboard.service.createGlobalSharedPrefs() }
