/*
 * Turns the dynamic-strings watched file into string overrides for the current locale. A
 * per-locale cache file sits beside the service's local file, named by its path followed directly
 * by the locale string, such as "en_US". When that cache exists and this is not a transition, the
 * strings are read from it alone. Otherwise the full data, a map from locale key to strings, is
 * parsed and one table is chosen: first the locale string, then the getLocaleKey result, then
 * "en", else an empty map. The chosen table is written to the cache on a background thread and
 * finally applied.
 */
package flipboard.service

import flipboard.json.JsonParser
import flipboard.json.TypeReference
import flipboard.usage.FlipboardUsageManager
import flipboard.toolbox.MathUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardUtils
import flipboard.util.Log2
import flipboard.util.logThrowable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

class DynamicStringsCallback internal constructor() : WatchedFile.WatchedFileListener {

    override fun onData(name: String, data: ByteArray, isTransition: Boolean) {
        try {
            val start = System.currentTimeMillis()
            val locale = Locale.getDefault()
            val language = locale.language
            val country = locale.toString()
            val languageAndCountry = FlipboardManager.instance.getLocaleKey(language, country)
            // name must be registered in getServices(), or the !! throws, and the catch below only
            // handles IOException.
            val localizedDynamicStringsFile = File(FlipboardManager.instance.getServices()[name]!!.localFile.absolutePath + country)

            var keysTable: Map<String, String>? = null
            val mapToken = object : TypeReference<Map<String, Map<String, String>>>() {

            }
            // Only load the relevant language
            if (!isTransition && localizedDynamicStringsFile.exists()) {
                FlipboardManager.getLog().debug("Only loading the relevant language")
                var fis: FileInputStream? = null
                try {
                    fis = FileInputStream(localizedDynamicStringsFile)
                    keysTable = JsonParser.parse(fis, mapToken.type) as Map<String, String>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "loadDynamicStrings_parseFLObject_ArrayIndexOutOfBoundsException")
                    localizedDynamicStringsFile.delete()
                } finally {
                    fis?.close()
                }

            }
            // Load all languages if the relevant language is not found
            if (keysTable == null) {
                FlipboardManager.getLog().debug("Have to load all languages this time")
                // If the data parses to null, nothing is cached and keysTable reaches
                // applyStringOverrides as null.
                val dynamicStrings = JsonParser.parse(data, mapToken.type) as Map<String, Map<String, String>>?
                if (dynamicStrings != null) {
                    if (dynamicStrings.containsKey(country)) {
                        keysTable = MathUtil.getSubMap(dynamicStrings, country)
                    } else if (dynamicStrings.containsKey(languageAndCountry)) {
                        keysTable = MathUtil.getSubMap(dynamicStrings, languageAndCountry)
                    } else if (dynamicStrings.containsKey("en")) {
                        keysTable = MathUtil.getSubMap(dynamicStrings, "en")
                    } else {
                        Log2.logger.warning("unable to find dynamic strings for %s: keys=%s", languageAndCountry, dynamicStrings.keys)
                        //fallback
                        keysTable = android.support.v4.util.ArrayMap<String, String>()
                    }

                    // The write happens off this thread, so the cache file may not exist yet when
                    // the next data arrives, and the full parse then runs again.
                    val thread = WriteLocalizedStringsThread(keysTable, localizedDynamicStringsFile, "write-localized-dynamicstrings")
                    thread.start()
                }
            }
            FlipboardManager.instance.applyStringOverrides(keysTable)
            FlipboardManager.getLog().info("Loading strings took %s ms", System.currentTimeMillis() - start)
        } catch (e: IOException) {
            FlipboardManager.getLog().warning("failed to parse dynamicStrings.json: %-E", e)
            logThrowable(e, FlipboardUtils.Severity.ERROR, null)
        }

    }

    override fun onError2(msg: String) {
        FlipboardManager.getLog().warning("fail loading dynamicStrings: %s", msg)
    }

    override fun onServiceDown(msg: String) {
        FlipboardManager.getLog().warning("fail loading dynamicStrings, maintenance: %s", msg)
    }
}
