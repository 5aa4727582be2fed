package flipboard.service

import e.c.a_2
import flipboard.app.AppInfo
import java.io.File

internal object CookieCleanupAction : a_2 {
    override fun a() {
        FlipboardManager.instance.loadWatchedFile("trendingSearches.json", TrendingSearchesCallback())
        FlipboardManager.instance.fetchApiClients(null)
        try {
            // A missing cookies file only makes delete return false; any exception is just
            // printed.
            File(AppInfo.getApplication().filesDir, "cookies").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
