package flipboard.util

import android.content.SharedPreferences

/**
 * Built by createLogPrefs() on first access, then the same instance is returned on every later
 * access.
 */
val logPrefs: SharedPreferences by lazy { createLogPrefs() }
