/*
 * Receives the trending searches watched file, parses it as a list of strings and passes it on as
 * pending section ids. The two error callbacks only log a warning, so the previous ids stay in
 * place.
 */
package flipboard.service

import flipboard.json.JsonParser
import flipboard.json.TypeReference

class TrendingSearchesCallback internal constructor() : WatchedFile.WatchedFileListener {

    override fun onData(name: String, data: ByteArray, isTransition: Boolean) {
        val token = object : TypeReference<List<String>>() {

        }
        // A null parse result becomes an empty list, so setPendingSectionIds never receives null.
        val trendingSearches = JsonParser.parse(data, token.type) as List<String>?
        FlipboardManager.instance.setPendingSectionIds(trendingSearches ?: listOf())
    }

    override fun onError2(msg: String) {
        FlipboardManager.getLog().warning("fail loading trendingSearches: %s", msg)
    }

    override fun onServiceDown(msg: String) {
        FlipboardManager.getLog().warning("fail loading trendingSearches, maintenance: %s", msg)
    }
}
