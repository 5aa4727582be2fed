package flipboard.io

import android.webkit.WebResourceResponse
import flipboard.experiments.Features
import flipboard.model.ConfigSetting
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.DefaultSubscriber
import rx.Subscription
import java.io.ByteArrayInputStream
import java.util.HashSet

/**
 * Utilities for blocking ad network URLs when browsing on the Web.
 */
object AdBlocker {

    private val mimeType = "text/plain"
    private val encoding = "utf-8"
    private val emptyBody = "".toByteArray()

    private fun isBlockingEnabled() = ConfigSettingStore.getSetting().BlockAdsInWebViews && Features.adBlockEnabled

    private var blockListSubscription: Subscription? = null

    /**
     * Loads the block list from the URL given in config, dropping any earlier subscription.
     */
    @Synchronized
    fun refreshFromConfig(config: ConfigSetting) {
        // Dropped first so an earlier block list fetch cannot deliver after this call. If no new
        // fetch starts below, the host names already loaded stay in place.
        blockListSubscription?.unsubscribe()

        val adBlockUrl = config.AdBlockListUrl
        if (adBlockUrl != null && isBlockingEnabled()) {
            val service = FlipboardManager.getService(adBlockUrl)
            blockListSubscription = service.asObservable()
                    .map { it -> it.readLocalBytes() }
                    .doOnNext { bytes -> bytes?.let { loadHostNames(it) } }
                    .subscribe(DefaultSubscriber())
            service.refreshQuietly()
        }
    }

    /**
     * Add host names to block list.

     * Each word is delimited by CRLF, LF or CR
     */
    fun loadHostNames(bytes: ByteArray) {
        // Each line is one host name, and the set drops duplicate lines.
        val list = bytes.toString(Charsets.UTF_8).split("\r\n", "\n", "\r").toCollection(HashSet())

        if (AdBlockerState.getLog().isEnabled) {
            AdBlockerState.getLog().debug("Done adding host names, got " + list.size + " of them")
        }

        AdBlockerState.setHostNames(list)
    }


    /**
     * Host is blocked if it has a subcomponent in the block list
     */
    @JvmStatic
    fun isHostBlocked(hostName: String): Boolean {
        // An empty list blocks nothing, so skipping the component walk gives the same answer.
        if (!isBlockingEnabled() || AdBlockerState.getHostNames().isEmpty()) {
            // Quick short-circuit when blocking is disabled or there is nothing to block
            return false
        }

        if (AdBlockerState.getLog().isEnabled) {
            AdBlockerState.getLog().debug("Processing " + hostName)
        }

        // Subcomponents are the host name and each part of it that follows a dot
        val components = generateSequence(hostName) { component ->
            val dot = component.indexOf('.')
            // For "ads.example.com" the components are "ads.example.com", "example.com" and "com",
            // so listing "example.com" blocks all of its subdomains.
            if (dot >= 0) component.substring(dot + 1) else null
        }

        // Blocked is if the component is in our list of ad host names
        val hit = components.find { component -> AdBlockerState.getHostNames().contains(component) }

        val blocked = hit != null
        if (blocked && AdBlockerState.getLog().isEnabled) {
            AdBlockerState.getLog().debug("Blocked " + hostName + " based on its component " + hit)
        }
        return blocked
    }

    /**
     * An empty plain-text body gives the WebView a finished response in place of the ad content.
     */
    @JvmStatic
    fun createBlockedResponse(): WebResourceResponse {
        return WebResourceResponse(mimeType, encoding, ByteArrayInputStream(emptyBody))
    }
}
