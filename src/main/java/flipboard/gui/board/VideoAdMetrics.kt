package flipboard.gui.board

import flipboard.ads.VastUtil
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.Vast
import flipboard.service.AdMetrics

/**
 * Reports what happens to a video ad's video: a tap that opens it, and its progress (start, the
 * quarters, the end), each step once per video, to the ad's metric URLs and its VAST tracking URLs.
 */
object VideoAdMetrics {

    /** The tracked steps, in percent of the video, with their VAST event names. */
    private val stepPercents = intArrayOf(0, 25, 50, 75, 100)
    private val stepEvents = arrayOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")

    /** The video was tapped to open it full screen. */
    @JvmStatic
    fun onVideoClicked(adMetricValues: AdMetricValues?, ad: Ad?, trackingEvents: List<Vast.Tracking>?) {
        AdMetrics.trackTapToExpand(adMetricValues?.tap_to_expand, ad, true)
        for (url in VastUtil.getTrackingUrls(trackingEvents, "fullscreen")) {
            AdMetrics.track(url, ad, false)
        }
    }

    /** The full-screen video ad was paused. */
    @JvmStatic
    fun trackPause(metricValues: AdMetricValues?, ad: Ad?, trackingEvents: List<Vast.Tracking>?) {
        AdMetrics.track(metricValues?.pause, ad, true)
        for (url in VastUtil.getTrackingUrls(trackingEvents, "pause")) {
            AdMetrics.track(url, ad, false)
        }
    }

    /** The full-screen video ad was muted. */
    @JvmStatic
    fun trackMute(metricValues: AdMetricValues?, ad: Ad?) {
        AdMetrics.track(metricValues?.mute, ad, true)
    }

    /**
     * The video reached percent: each step up to it not yet in trackedFlags is reported and marked
     * there, so a step is reported once however often the progress passes it (inline or full screen).
     */
    @JvmStatic
    fun onVideoProgress(percent: Int, metricValues: AdMetricValues?, trackingEvents: List<Vast.Tracking>?, trackedFlags: BooleanArray, fullScreen: Boolean) {
        for (step in stepPercents.indices) {
            if (percent < stepPercents[step] || step >= trackedFlags.size || trackedFlags[step]) {
                continue
            }
            trackedFlags[step] = true
            AdMetrics.log.debug("video ad at %d%% (%s)", stepPercents[step], if (fullScreen) "full screen" else "inline")
            val metricUrl = when (step) {
                0 -> metricValues?.playback_start
                1 -> metricValues?.playback_first_quartile
                2 -> metricValues?.playback_midpoint
                3 -> metricValues?.playback_third_quartile
                else -> metricValues?.playback_complete
            }
            AdMetrics.track(metricUrl, null, false)
            for (url in VastUtil.getTrackingUrls(trackingEvents, stepEvents[step])) {
                AdMetrics.track(url, null, false)
            }
        }
    }
}
