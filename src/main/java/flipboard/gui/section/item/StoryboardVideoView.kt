/*
 * Plays an item's customizer video on a loop inside a frame, with an optional overlay layer, a
 * progress bar driven by video state, and a tap target when the item has video info. bind clears
 * the overlays and the state subscription left by the previous item before setting up new ones, so
 * one view can be rebound. setActive starts or stops the ViewTimer and reports viewability to
 * AdViewabilityTracker, and the timer calls back into onTimeSpent, which reports the loop count
 * when the item has a loops metric. setCarouselPageActive resumes or pauses playback as the page
 * becomes current or leaves it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.c.a.a.a_2
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.ViewBindings
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.AdMetrics
import flipboard.service.Section
import flipboard.toolbox.events.ActionSubscriber
import flipboard.toolbox.listeners.FeedItemHost
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.AdViewabilityTracker
import flipboard.util.ViewTimer
import flipboard.util.ViewTimer.ViewTimerListener
import java.util.ArrayList

/**
 * Renders a storyboard video item. It includes:
 * - A video view.
 * - Overlay customizations.
 * - A tap target on the video frame when the item has video info.
 */
class StoryboardVideoView(context: Context) : FrameLayout(context), CarouselPage, SectionItem, FeedItemHost, ViewTimerListener {

    val videoView: FLFlippableVideoView by ViewBindings.bindView(this, R.id.storyboard_video_view)
    val videoFrame: FrameLayout by ViewBindings.bindView(this, R.id.storyboard_video_frame)
    val progressBar: ProgressBar by ViewBindings.bindView(this, R.id.storyboard_progress_bar)

    private lateinit var section: Section
    /**
     * Zero means setActive has never run; after that it holds the time of the latest setActive
     * call.
     */
    private var visibleSinceMillis: Long = 0
    private val visibilityTracker = ViewTimer(this)
    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
    }

    /**
     * Views that bind placed in videoFrame, kept so the next bind can remove exactly those.
     */
    private val addedOverlays : MutableList<View> = ArrayList()

    /**
     * Kept so a rebind can unsubscribe the previous item's listener before adding a new one.
     */
    private var videoStateSubscriber: ActionSubscriber<VideoStateMessage>? = null

    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section

        for (view in addedOverlays) {
            videoFrame.removeView(view)
        }
        addedOverlays.clear()

        videoView.setVideoUrl(item.customizerVideoUrl)
        videoView.setLooping(true)
        // Sound is muted unless the render hints exist and explicitly disable silent autoplay.
        videoView.setMuted(item.itemRenderHints?.autoplayWithoutSound ?: true)
        if (item.videoInfo != null) {
            videoFrame.setOnClickListener(VideoClickListener(item))
        } else {
            videoFrame.setClickable(false)
        }

        videoStateSubscriber?.unsubscribe()
        videoView.videoStateObservable.subscribe(object : ActionSubscriber<VideoStateMessage>() {
            override fun onNext(message: VideoStateMessage) {
                // The spinner shows while the video prepares or buffers and hides once it plays,
                // pauses, stops or finishes buffering; errors only log a usage event, and Prepared
                // or a null state change nothing.
                when (message.state) {
                    FLFlippableVideoView.VideoState.Playing,
                    FLFlippableVideoView.VideoState.Paused,
                    FLFlippableVideoView.VideoState.Stopped,
                    FLFlippableVideoView.VideoState.Buffered -> { progressBar.setVisibility(View.GONE) }
                    FLFlippableVideoView.VideoState.Preparing,
                    FLFlippableVideoView.VideoState.Buffering -> { progressBar.setVisibility(View.VISIBLE) }
                    FLFlippableVideoView.VideoState.Error -> {
                        FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                    }
                    FLFlippableVideoView.VideoState.Prepared, null -> {
                    }
                }
            }
        }.also { videoStateSubscriber = it })
        val overlays = item.overlayCustomizations
        if (overlays != null && !overlays.isEmpty()) {
            // The overlay uses page index 0 and never gets setBounds, so it fits its insets to the
            // full screen height.
            val overlay = OverlayContainerView(context)
            overlay.setIndex(0)
            overlay.bind(section, item)
            videoFrame.addView(overlay)
            addedOverlays.add(overlay)
        }
    }

    override fun getItem(): FeedItem = feedItem

    private lateinit var feedItem: FeedItem

    override fun isChildVisible(index: Int): Boolean {
        return true
    }

    override fun setChildClickListener(index: Int, onClickListener: View.OnClickListener) {

    }

    override fun isPlayable(): Boolean {
        return true
    }

    /**
     * Returned by each AdViewabilityTracker.track call and passed back to the next one.
     */
    private var impressionTracker: a_2? = null

    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setRunning(active)
        // Measures time since the last setActive call of either kind, e.g. activated at 10,000 ms
        // and deactivated at 13,500 ms reports 3,500; the first call reports 0.
        val timeVisibleMillis = if (visibleSinceMillis == 0L) { 0L } else { SystemClock.elapsedRealtime() - visibleSinceMillis }
        impressionTracker = AdViewabilityTracker.track(this, impressionTracker, feedItem.flintAd, active, section, timeVisibleMillis, "layout")
        visibleSinceMillis = SystemClock.elapsedRealtime()
        return active
    }

    override fun getView(): StoryboardVideoView {
        return this
    }

    private fun getComponentView(): Void? {
        return null
    }

    override fun getChildView(index: Int): View? {
        return null
    }

    override fun onStart() {

    }

    /**
     * Reports only while the item has a loops metric and this view is visible; it sends loopCount
     * + 1, e.g. 3 after two recorded loops, then resets the count so the next report starts from
     * zero.
     */
    override fun onTimeSpent(timeSpent: Long) {
        if (feedItem.videoInfo?.metric_values?.loops != null) {
            if (getVisibility() == View.VISIBLE) {
                AdMetrics.trackMetricValue(feedItem.videoInfo?.metric_values?.loops, (videoView.loopCount + 1).toLong(), feedItem.flintAd)
                videoView.resetLoopCount()
            }
        }
    }

    /**
     * The same flag drives page-active state and autoplay, so a page that becomes inactive stops
     * auto-playing as well as pausing.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        videoView.setAutoPlay(active)
        if (active) {
            videoView.resumeVideo()
        } else {
            videoView.pauseVideo()
        }
    }

}
