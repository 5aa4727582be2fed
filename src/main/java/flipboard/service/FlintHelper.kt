package flipboard.service

import flipboard.model.Ad
import flipboard.util.Log2

/** Tells the ad server (Flint) what happened to its ads: an impression shown, an ad tapped. */
object FlintHelper {
    private val log = Log2.create("flint")

    enum class EventType(val value: String) { IMPRESSION("impression"), VIEWED("viewed") }

    /** Sends an event for the impression value an item or section carries; nothing for none. */
    @JvmStatic
    fun recordEvent(impressionValue: String?, type: EventType, timestamp: Long?) {
        if (impressionValue == null) {
            return
        }
        AdNetwork.adImpression2(impressionValue, type.value, timestamp ?: System.currentTimeMillis())
                .subscribe({}, { log.warning("ad %s not recorded: %s", type.value, it) })
    }

    @JvmField
    val clickTracker = ClickTracker()

    class ClickTracker {
        /** Sends the ad's click value; an ad without one is not counted. */
        fun onAdClicked(ad: Ad) {
            val value = ad.click_value ?: return
            AdNetwork.adClick2(value, System.currentTimeMillis())
                    .subscribe({}, { log.warning("ad click not recorded: %s", it) })
        }
    }
}
