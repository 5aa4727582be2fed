package flipboard.service

import flipboard.app.AppInfo
import java.io.File
import rx.functions.Action0

/**
 * Runs three start-up tasks in order. It starts loading the trending searches watched file,
 * fetches API clients, and deletes the "cookies" file in the app's files directory.
 */
internal object CookieCleanupAction : Action0 {
    override fun call() {
        FlipboardManager.instance.loadWatchedFile("trendingSearches.json", TrendingSearchesCallback())
        FlipboardManager.instance.fetchApiClients(null)
        // Any exception from the delete is printed and swallowed, so it never stops the action.
        try {
            File(AppInfo.getApplication().filesDir, "cookies").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
