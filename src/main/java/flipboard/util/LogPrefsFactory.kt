package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import flipboard.app.AppInfo

/**
 * The preferences file of the log settings (see [logPrefs]), apart from the app's own settings.
 */
internal fun createLogPrefs(): SharedPreferences =
        AppInfo.app.getSharedPreferences("log_settings", Context.MODE_PRIVATE)
