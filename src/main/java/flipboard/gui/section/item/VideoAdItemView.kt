/*
 * Shows one video ad in a feed, as either a VAST ad (the item carries a vast payload) or a native
 * promoted video, and reports its impressions, clicks, progress and viewing time. bind stores the
 * section and item and fills in texts. The first measure at a new size picks the video URL and
 * orientation and wires the click and progress listeners, and onLayout then places the children in
 * one of four arrangements. Video state events switch the overlays between the VAST and native
 * sets. Each onStart opens a viewing session that the next onTimeSpent reports and closes.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import flipboard.activities.FlipboardActivity
import flipboard.ads.VastUtil
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.board.VideoAdMetrics
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdMetrics as AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.DataObservable
import flipboard.toolbox.ViewUtil
import flipboard.toolbox.events.ActionSubscriber
import flipboard.toolbox.listeners.FeedItemHost
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.AdViewabilityTracker
import flipboard.util.ImageManager
import flipboard.util.VideoLauncher
import flipboard.util.ViewTimer
import flipboard.util.activityFromView

import rx.Subscription
import rx.functions.Action1

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

/**
 * Most state below is written by bind and onMeasure and later read by onLayout, updateColors and
 * the click and video callbacks, so these must run in that order for a given item.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseItemView(context, attrs, defStyleAttr), FlipmagDetailView.DetailPageItem, SectionItem, FeedItemHost, ViewTimer.ViewTimerListener {

    private fun getComponentView(): Nothing? = null

    /**
     * Child views for both layouts: the title, description, call to action and videoText serve the
     * native ad, and the vast_ views serve the VAST footer.
     */
    val promotedLabel: FLTextView by bindView(R.id.promoted_label)
    val videoFrame: FrameLayout by bindView(R.id.promoted_video_frame)
    val videoText: LinearLayout by bindView(R.id.promoted_video_text)
    val playButton: ImageView by bindView(R.id.promoted_video_play_button)
    val videoView: FLFlippableVideoView by bindView(R.id.promoted_video_video_view)
    val progressBar: ProgressBar by bindView(R.id.promoted_video_progress_bar)
    val fallbackImage: FLMediaView by bindView(R.id.promoted_video_fallback_image)
    val title: FLTextView by bindView(R.id.promoted_video_title)
    val description: FLTextView by bindView(R.id.promoted_video_description)
    val callToActionView: FLTextView by bindView(R.id.promoted_video_call_to_action)
    val vastCallToActionButton: FLTextView by bindView(R.id.vast_call_to_action)
    val vastLabel: FLTextView by bindView(R.id.vast_video_label)
    val captionTextView: TextView by bindView(R.id.vast_video_caption)
    val vastFooterLayout: View by bindView(R.id.vast_video_footer)

    /**
     * feedItem, videoInfo and isVast are set together in bind; isVast is true exactly when the
     * item has a vast payload.
     */
    var feedItem: FeedItem? = null
    var videoInfo: Ad.VideoInfo? = null
    var isVast = false
    /**
     * updateColors reads isBlend, so the setter repaints at once instead of waiting for the next
     * bind.
     */
    var isBlend: Boolean = false
        set(isBlend) {
            field = isBlend
            updateColors()
        }

    /**
     * Counts ad events for this item's ad object between onStart, which resets it, and
     * onTimeSpent, which reports it.
     */
    private var loopCounter = AtomicInteger(0)
    private var adSubscription: Subscription? = null
    /**
     * Holds whatever AdViewabilityTracker.update returned, and is handed back to it on the next
     * visibility change.
     */
    private var adTracker: com.c.a.a.a_2? = null
    /**
     * elapsedRealtime of the last visibility change; while it is still 0, updateVisibility reports
     * a delta of 0.
     */
    private var lastVisibleTime: Long = 0
    private var isCurrentPage = true

    /**
     * Receives every visibility result from updateVisibility through onStateChange, with this view
     * as its listener.
     */
    private val visibilityTracker = ViewTimer(this)
    private var isVisible = false

    /**
     * Computed in onMeasure; before the first measure it is false, so updateColors and onLayout
     * then treat the ad as non-vertical.
     */
    private var isVertical = false
    /**
     * Set only in onMeasure, so a window attach that happens before any measure registers no
     * connection observer.
     */
    private var videoUrl: String? = null
    /**
     * A position inside the video to resume from, or -1 for none; the click handlers set it, and
     * the Prepared state uses it once and then clears it.
     */
    private var seekPosition = -1
    // Progress events that were already tracked for this video
    private var trackedFlags = booleanArrayOf(false, false, false, false, false)
    var section: Section? = null

    /**
     * Ensures the VAST impression is sent at most once for the life of this view, even across
     * several onStart calls.
     */
    private var impressionTracked = false

    private var connectionListener: DataObservable<NetworkManager, Boolean, Boolean>? = null

    /**
     * Reloads the video whenever the network comes back, but only if a URL is already known. The
     * observer is removed again in onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            val listener = object : DataObservable<NetworkManager, Boolean, Boolean> {
                override fun onChanged(sender: NetworkManager, connected: Boolean, extra: Boolean) {
                    if (connected) {
                        videoView.reload()
                    }
                }
            }
            NetworkManager.addConnectionObserver(listener)
            connectionListener = listener
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val listener = connectionListener
        if (listener != null) {
            NetworkManager.removeConnectionObserver(listener)
        }
        connectionListener = null
    }

    /**
     * The costly setup runs only when the offered size differs from the last measured one. On the
     * first pass the measured size is 0, so it always runs then.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        if ((maxWidth != measuredWidth) || (maxHeight != measuredHeight)) {
            val ad = feedItem?.vast?.ad
            val creative = ad?.creatives?.firstOrNull()
            // For native items the vast chain is null, so videoSize is null and the orientation
            // comes from videoInfo.
            val videoSize = VastUtil.selectMediaFile(creative?.linear?.mediaFiles)
            isVertical = if (videoSize != null) {
                // Compares the video's height/width to the view's. A 1080x1920 portrait file gives
                // 1.78, and a 1000x1800 view gives 1.8, so the gap of 0.02 is under 0.2 and the ad
                // is vertical unless it is blended. A 1280x720 file gives 0.56 and is not
                // vertical.
                val ratio = videoSize.height.toFloat() / videoSize.width
                val targetRatio = maxHeight.toFloat() / maxWidth
                !isBlend && abs(targetRatio - ratio) < 0.2f
            } else {
                videoInfo?.vertical ?: false
            }

            // The URL of the chosen media file wins, and the poster's videoURL is the fallback.
            videoUrl = videoSize?.uri ?: feedItem?.posterImage?.videoURL
            // VAST ads crop only when vertical, while native ads crop only when not vertical.
            videoView.setCropToFit(if (isVast) isVertical else !isVertical)
            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, R.color.image_foreground_darkening_mild)
            }
            // Without any URL the failure is logged, and the poster image replaces the video.
            videoUrl?.let {
                videoView.setVideoUrl(it)
            } ?: run {
                FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "promoted_video_null_while_showing")
                showFallbackImage()
            }
            // VAST ads open a full-screen player on a tap of the whole view. The player gets the
            // current position, orientation, section and trackedFlags.
            if (isVast && videoUrl != null) {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (NetworkManager.isNetworkAvailable) {
                            // Start the fullscreen activity
                            val duration = videoView.duration
                            // If we're showing the tail, start from the beginning
                            val isShowingTail = (duration - videoView.currentPosition) < 500
                            seekPosition = if (duration > 0 && !isShowingTail) videoView.currentPosition else -1
                            VideoLauncher.startVideoAdWithAnimation(
                                    this@VideoAdItemView.activityFromView(),
                                    AdClickResultCallback(this@VideoAdItemView),
                                    this@VideoAdItemView,
                                    this@VideoAdItemView.feedItem,
                                    this@VideoAdItemView.videoUrl,
                                    videoInfo?.metric_values, isVertical, seekPosition, trackedFlags, section)
                            VideoAdMetrics.onVideoClicked(feedItem?.adMetricValues, feedItem?.flintAd, VastUtil.getTrackingEvents(feedItem?.vast))
                        } else {
                            // Without a network the player is not opened, and only a short toast
                            // is shown.
                            Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show()
                        }
                    }
                })


                // Progress percentages go to VideoAdMetrics together with trackedFlags. At 100%,
                // when both the item and the video ask for an in-app link, the click is forwarded
                // to the parent item view and tracked, on the main thread.
                videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
                    override fun onProgressPercent(percent: Int) {
                        VideoAdMetrics.onVideoProgress(percent, videoInfo?.metric_values, VastUtil.getTrackingEvents(feedItem?.vast), trackedFlags, false)
                        if (percent == 100) {
                            FlipboardManager.runOnMainThread {
                                if (feedItem?.openURLInApp == true && videoInfo?.open_link == true) {
                                    if (videoView.getParent() is BaseItemView) {
                                        (videoView.getParent() as BaseItemView).propagateClick()
                                    }
                                    AdManager.trackClick(
                                            feedItem?.clickValue, null, feedItem?.flintAd)
                                }
                            }
                        }
                    }
                })

                // The play button opens the plain video ad player and logs a click without VAST
                // tracking events.
                playButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        VideoAdMetrics.onVideoClicked(feedItem?.adMetricValues, feedItem?.flintAd, null)
                        videoInfo?.let {
                            VideoLauncher.startVideoAd(getContext(), it, section)
                        }
                    }
                })
            } else { // Not VAST
                // On native ads the video frame opens the player only when a URL exists. A tap on
                // the rest of the view or on the text block tracks the click and opens the item's
                // source URL.
                videoUrl?.let {
                    videoFrame?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            videoInfo?.let { info ->
                                VideoLauncher.startVideoAd(getContext(), info, section)
                            }
                            VideoAdMetrics.onVideoClicked(feedItem?.adMetricValues, feedItem?.flintAd, null)
                        }
                    })
                }

                val clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        AdManager.trackClick(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd)
                        AdManager.openClickUrl(this@VideoAdItemView.activityFromView(),
                                section, feedItem?.flintAd, feedItem?.sourceURL)
                    }
                }

                setOnClickListener(clickListener)
                videoText?.setOnClickListener(clickListener)
            }

            // Blended, non-vertical VAST styling switches the footer to grey and the caption to
            // black so that they read on the light background set by updateColors.
            if (isBlend && !isVertical) {
                vastCallToActionButton.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
                vastCallToActionButton.setBackgroundResource(R.drawable.vast_button_grey_background)
                vastLabel.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
                captionTextView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            }
        }

        // The label and footer are measured first, so that their heights can be taken from the
        // space left for the video. With a height of 1600, a label of 60 and a footer of 140,
        // availableHeight is 1400.
        measureView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        val availableHeight = maxHeight - promotedLabel.measuredHeight - vastFooterLayout.measuredHeight

        var isHorizontal = false
        val videoWidth: Int
        val videoHeight: Int
        if (isVertical) {
            videoWidth = maxWidth
            videoHeight = maxHeight
        } else if (isBlend) {
            videoWidth = maxWidth
            videoHeight = availableHeight
        } else {
            // Non-blend, non-vertical videos are square and at most 80% of the free height. From
            // 1400, limitedSize is 1120: a width of 1080 gives a 1080 square with normal text,
            // while a width of 1200 gives a 1120 square with small text.
            val limitedSize = (availableHeight * 0.8).toInt()
            isHorizontal = maxWidth > limitedSize
            videoWidth = if (isHorizontal) limitedSize else maxWidth
            videoHeight = videoWidth
        }

        // This pass measures videoText, so its height is known before the fit check below.
        applyTextSizes(isHorizontal, widthMeasureSpec, availableHeight)

        // Compute the frame height
        val videoWidthSpec = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY)
        // The video keeps its chosen height only when it is vertical, or when label, video and
        // text together still fit under maxHeight.
        val videoHeightSpec = if (isVertical || (maxHeight > videoText.measuredHeight + videoHeight + promotedLabel.measuredHeight)) {
            View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
        } else {
            // The video does not fit above the text, so the small text sizes are
            // applied and the frame takes the height that the text leaves free.
            applyTextSizes(true, widthMeasureSpec, availableHeight)
            View.MeasureSpec.makeMeasureSpec(availableHeight - videoText.measuredHeight, View.MeasureSpec.EXACTLY)
        }

        // The frame gets the exact width and height chosen above, and the view always takes the
        // full size it was offered.
        measureView(videoFrame, videoWidthSpec, videoHeightSpec)

        setMeasuredDimension(maxWidth, maxHeight)
    }

    /**
     * Only native ads have the title and description block. The small or normal dimensions are
     * chosen by isHorizontal, and videoText is then measured with an unbounded height so that it
     * reports its natural height.
     */
    private fun applyTextSizes(isHorizontal: Boolean, widthMeasureSpec: Int, maxHeight: Int) {
        if (!isVast) {
            val res = resources
            val titleSize: Int
            val descriptionSize: Int
            val paddingHorizontal: Int
            val paddingVertical: Int
            if (isHorizontal) {
                titleSize = res.getDimensionPixelSize(R.dimen.video_title_text_small)
                descriptionSize = res.getDimensionPixelSize(R.dimen.video_description_title_small)
                paddingHorizontal = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                paddingVertical = res.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
            } else {
                titleSize = res.getDimensionPixelSize(R.dimen.video_title_text_normal)
                descriptionSize = res.getDimensionPixelSize(R.dimen.video_description_title_normal)
                paddingHorizontal = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                paddingVertical = res.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)
            }

            title.applyTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
            description.applyTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize)
            callToActionView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize)
            videoText.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            measureView(videoText, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.UNSPECIFIED))
        }
    }

    /**
     * Four arrangements: VAST vertical (full-bleed video, footer on the bottom padding), VAST
     * normal, VAST blend, and native, which is either stacked or overlaid.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val hPadParent = paddingLeft
        val rightEdge = width - paddingRight
        val height = bottom - top
        if (isVast) {
            if (isVertical) {
                layoutViewAtBottom(vastFooterLayout,
                        height - paddingBottom,
                        hPadParent,
                        rightEdge,
                        Gravity.CENTER_VERTICAL)
                layoutViewAtTop(videoFrame,
                        0,
                        0,
                        width,
                        Gravity.CENTER)
            } else if (!isBlend) {
                // Centers the video and footer together. A height of 1600, a video of 900 and a
                // footer of 200 give 250 above and below.
                val vPadSpecial = (height - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                layoutViewAtTop(
                        videoFrame,
                        vPadSpecial,
                        0,
                        width,
                        Gravity.CENTER
                )
                // Puts the footer right under the visible, scaled picture instead of under the
                // view's box. With a measured height of 900 and a scaled height of 700 the offset
                // is 100, so the footer starts at 250 + 900 - 100 = 1050.
                val croppingOffset = (videoView.measuredHeight - videoView.scaledHeight) / 2
                val y = vPadSpecial + videoView.measuredHeight - croppingOffset
                layoutViewAtTop(vastFooterLayout, y, 0, width, Gravity.CENTER)
            } else {
                // Blend
                val padding = resources.getDimensionPixelSize(R.dimen.item_space)
                val extraVerticalPadding = resources.getDimensionPixelSize(R.dimen.item_space_more)
                // Blend padding is applied on every layout pass. The footer's top padding
                // separates it from the video.
                setPadding(padding, extraVerticalPadding, padding, extraVerticalPadding)
                vastFooterLayout.setPadding(0, padding, 0, 0)
                val vPadSpecial = (height - videoFrame.measuredHeight - vastFooterLayout.measuredHeight) / 2
                var y = layoutViewAtTop(
                        videoFrame,
                        vPadSpecial,
                        0,
                        width,
                        Gravity.CENTER
                )
                // The value returned for the frame, plus the same centering margin, gives the
                // footer's top.
                y += vPadSpecial
                layoutViewAtTop(vastFooterLayout, y, 0, width, Gravity.CENTER)
            }
        } else {
            // Native video
            layoutViewAtTop(promotedLabel,
                    0,
                    hPadParent,
                    rightEdge,
                    0)

            if (isVertical) {
                // For vertical native ads the video fills the view, and the text block sits over
                // its bottom, raised by item_space_extra.
                layoutViewAtBottom(videoText,
                        height - resources.getDimensionPixelSize(R.dimen.item_space_extra),
                        hPadParent,
                        rightEdge,
                        Gravity.CENTER_VERTICAL)
                layoutViewAtTop(videoFrame,
                        0,
                        0,
                        width,
                        Gravity.CENTER)
            } else {
                // Otherwise the label, frame and text are stacked, each starting at the bottom of
                // the one before.
                layoutViewAtTop(videoFrame,
                        promotedLabel.bottom,
                        0,
                        width,
                        Gravity.CENTER)
                layoutViewAtTop(videoText,
                        videoFrame.bottom,
                        hPadParent,
                        rightEdge,
                        Gravity.CENTER_VERTICAL)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // No item is bound yet, so this paints the default white-on-black scheme until bind calls
        // updateColors again.
        updateColors()
        callToActionView.setPaintFlags(callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG)

        // Playing, Paused and Stopped reveal the overlay set for the ad type and hide the spinner.
        // Preparing shows the spinner. Prepared applies a pending seek once. Error logs the
        // failure and shows the poster only when one exists.
        videoView.videoStateObservable.doOnNext(object : Action1<FLFlippableVideoView.VideoStateMessage> {
            override fun call(event: FLFlippableVideoView.VideoStateMessage) {
                val newState = event.state
                when (newState) {
                    null -> Unit
                    FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped -> {
                        if (isVast) {
                            vastFooterLayout.visibility = View.VISIBLE
                            playButton.visibility = View.GONE
                            promotedLabel.visibility = View.GONE
                        } else {
                            vastFooterLayout.visibility = View.GONE
                            playButton.visibility = View.VISIBLE
                            promotedLabel.visibility = View.VISIBLE
                        }
                        progressBar.visibility = View.GONE
                    }
                    FLFlippableVideoView.VideoState.Preparing -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.VideoState.Prepared -> if (seekPosition > 0) {
                        videoView.seekTo(seekPosition)
                        seekPosition = -1
                    }
                    FLFlippableVideoView.VideoState.Error -> {
                        FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                        if (feedItem?.posterImage != null) {
                            showFallbackImage()
                        }
                    }
                    else -> Unit
                }
            }
        }).subscribe(ActionSubscriber())
    }

    /**
     * Hides whichever overlay belongs to the ad type until the first video state event or
     * showFallbackImage reveals it, so nothing flashes before playback.
     */
    override fun bind(section: Section, feedItem: FeedItem) {
        this.section = section
        this.feedItem = feedItem
        videoInfo = feedItem.videoInfo
        isVast = feedItem.vast != null
        updateColors()

        if (isVast) {
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            promotedLabel.visibility = View.INVISIBLE
        }

        if (isVast) {
            // VAST videos play once, so the 100% progress event can fire.
            videoView.setLooping(false)

            ViewUtil.setText(vastLabel, feedItem.reason?.text)
            ViewUtil.setText(captionTextView, feedItem.caption)
            // The item's cta_text is preferred over callToActionText, both here and in the native
            // branch.
            ViewUtil.setText(vastCallToActionButton, feedItem.cta_text ?: feedItem.callToActionText)

            vastCallToActionButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // If the ad was shown in full screen, keep the video position
                    // so that it does not play from the start
                    seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
                    val item = this@VideoAdItemView.feedItem
                    // Uses the VAST click tracking URLs and click-through URL rather than the
                    // item's sourceURL, which the native click listener opens.
                    AdManager.trackClick(item?.clickValue, VastUtil.getClickTrackingUrls(item?.vast), item?.flintAd)
                    AdManager.openClickUrl(this@VideoAdItemView.activityFromView(), this@VideoAdItemView.section, this@VideoAdItemView.feedItem?.flintAd, VastUtil.getClickThroughUrl(this@VideoAdItemView.feedItem?.vast))
                }
            })
        } else {
            title.text = feedItem.title
            description.text = feedItem.description

            ViewUtil.setText(callToActionView, feedItem.cta_text ?: feedItem.callToActionText)
        }
        // The tag carries the bound item for code that only holds the view.
        tag = feedItem
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): VideoAdItemView {
        return this
    }

    /**
     * This item has no action buttons, so the listener is dropped, and the two checks below always
     * answer false.
     */
    override fun setActionClickListener(action: Int, listener: View.OnClickListener) {}

    override fun isItemSelected(layoutAction: Int): Boolean {
        return false
    }

    override fun canShowTooltip(): Boolean {
        return false
    }

    /**
     * Swaps the video for the poster's medium image and sets the same overlay visibility as the
     * playing states, so that the ad stays readable without video.
     */
    fun showFallbackImage() {
        ImageManager.with(getContext()).load(feedItem?.posterImage?.mediumURL).into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE

        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
            promotedLabel.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            promotedLabel.visibility = View.VISIBLE
        }
    }

    /**
     * Depends on isBlend and on isVertical from the last measure, so it is called again from bind
     * and from the isBlend setter.
     */
    private fun updateColors() {
        var textColor: Int
        var backgroundColor: Int
        // Blend, non-vertical items use a light scheme with a bold sans title. Otherwise the
        // item's own colors are used, falling back to white text on black when absent, with a bold serif title.
        if (isBlend && !isVertical) {
            textColor = ContextCompat.getColor(context, R.color.text_black)
            backgroundColor = ContextCompat.getColor(context, R.color.background_light)
            title.setTypeface(FlipboardManager.boldTypeface)
        } else {
            // Absent item colors fall back to white text on a black background.
            textColor = feedItem?.textColor?.let { ColorUtil.parseColor(it) } ?: Color.WHITE
            backgroundColor = feedItem?.backgroundColor?.let {
                ColorUtil.parseColor(it)
            } ?: Color.BLACK
            title.setTypeface(FlipboardManager.boldSerifTypeface)
        }

        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * A page that is not current never counts as visible, whatever updateVisibility is passed.
     */
    override fun setIsCurrentPage(enabled: Boolean) {
        isCurrentPage = enabled
    }

    /**
     * Tells the viewability tracker only about real changes. The delta is the time spent in the
     * previous state: showing at 1000 and hiding at 4000 reports 3000 on the hide. The first
     * change reports 0.
     */
    override fun updateVisibility(enabled: Boolean): Boolean {
        // Only counts as visible while this is the current page.
        val visible = enabled && isCurrentPage
        visibilityTracker.onStateChange(visible)
        if (isVisible != visible) {
            isVisible = visible
            val delta = if (lastVisibleTime < 0.01) 0L else SystemClock.elapsedRealtime() - lastVisibleTime
            adTracker = AdViewabilityTracker.update(this, adTracker,
                    feedItem?.flintAd, visible, section, delta, "layout")
            lastVisibleTime = SystemClock.elapsedRealtime()
        }
        return visible
    }

    override fun onStart() {
        // The impression goes to the flint ad's tracking URLs plus the VAST impression URLs, in
        // one trackEvent call.
        if (isVast && !impressionTracked) {
            impressionTracked = true
            feedItem?.let { item ->
                item.flintAd?.let { ad ->
                    val urls = ArrayList<String>()
                    ad.impression_tracking_urls?.let {
                        urls.addAll(it)
                    }

                    item.vast?.ad?.impression?.let {
                        urls.addAll(it)
                    }

                    AdManager.trackEvent(ad.impressionValue, AdManager.EventType.IMPRESSION, urls)
                }
            }
        }

        // Starts a fresh loop count for this session. Only events carrying this item's own ad
        // object, compared by identity, are counted.
        loopCounter.set(0)
        adSubscription = AdManager.adEvents.asObservable().doOnNext(object : Action1<Ad> {
            override fun call(flintAd: Ad?) {
                if (flintAd === feedItem?.flintAd) {
                    loopCounter.incrementAndGet()
                }
            }
        }).subscribe()
    }

    /**
     * Closes the session opened by onStart. It reports the play count (loopCount + 1, so two loops
     * give 3) while the video is shown, and then resets the view's counter. For VAST ads it
     * reports watched time when that exceeds 1, and it reports the viewed metric with a null loop
     * count when no loop events came. It then drops the ad event subscription.
     */
    override fun onTimeSpent(millis: Long) {
        if (videoInfo?.metric_values?.loops != null) {
            if (videoView.getVisibility() == View.VISIBLE) {
                // count how many times a video has looped while in view
                AdManager.trackMetricValue(videoInfo?.metric_values?.loops, (videoView.loopCount + 1).toLong(), getItem()?.flintAd)
                videoView.resetLoopCount()
            }
        }

        if (isVast && videoInfo?.metric_values?.playback_duration != null) {
            val elapsedTime = videoView.getTotalWatchedTime()
            if (elapsedTime > 1) {
                AdManager.trackMetricValue(videoInfo?.metric_values?.playback_duration, elapsedTime, getItem()?.flintAd)
            }
        }

        feedItem?.adMetricValues?.viewed?.let { viewed ->
            val loopCount = loopCounter.get()
            AdManager.trackViewedMetric(viewed,
                    millis,
                    null,
                    if (loopCount == 0) null else loopCount)
        }
        adSubscription?.unsubscribe()
        adSubscription = null
    }

    /**
     * Result callback handed to VideoLauncher; it keeps a reference to this view and adds no
     * behavior of its own here.
     */
    private class AdClickResultCallback internal constructor(private val view: VideoAdItemView) : FlipboardActivity.ResultCallback
}
