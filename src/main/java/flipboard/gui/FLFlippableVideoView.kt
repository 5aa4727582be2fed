package flipboard.gui

import android.content.Context
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.section.CarouselPage
import rx.Observable
import rx.subjects.PublishSubject

/**
 * An inline video on a page, played by a [MediaPlayer]: it plays (muted and looping unless told
 * otherwise) while its page is the one shown and autoplay is on (set by the caller, or by the
 * `autoPlay` attribute of its layout), and pauses when the page is flipped away. It reports its
 * player's states, its progress in percent, how often it looped and how long it was watched.
 */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), CarouselPage, SurfaceHolder.Callback {

    /** The player's states, in the order a playback goes through them. */
    enum class VideoState { Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val state: VideoState?)

    interface DurationCallback {
        fun onProgressPercent(percent: Int)
    }

    private val surface = SurfaceView(context)
    private var player: MediaPlayer? = null
    private var prepared = false
    private var url: String? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var pageActive = false
    private var autoPlay = false
    private var looping = true
    private var muted = true
    private var cropToFit = false
    private var loops = 0
    private var watchedTime = 0L
    private var playingSince = -1L
    private var durationCallback: DurationCallback? = null
    private val states = PublishSubject.create<VideoStateMessage>()

    /** The player's states as they change, on the main thread. */
    val videoStateObservable: Observable<VideoStateMessage> = states.asObservable()

    /** Reports the progress while playing, 4 times a second. */
    private val progressTicker = object : Runnable {
        override fun run() {
            val p = player
            if (p != null && prepared && p.isPlaying) {
                val length = p.duration
                if (length > 0) {
                    durationCallback?.onProgressPercent(p.currentPosition * 100 / length)
                }
                postDelayed(this, 250)
            }
        }
    }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLFlippableVideoView)
        autoPlay = a.getBoolean(R.styleable.FLFlippableVideoView_autoPlay, false)
        a.recycle()
        surface.holder.addCallback(this)
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setVideoUrl(url: String?) {
        if (url == this.url && player != null) {
            return
        }
        this.url = url
        release()
        if (url != null && isAttachedToWindow) {
            open()
        }
    }

    /** The video's own size, so the view keeps its shape before the video loads. */
    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    /** Whether the video fills the view, cropped, rather than fitting inside it. */
    fun setCropToFit(cropToFit: Boolean) {
        this.cropToFit = cropToFit
        requestLayout()
    }

    fun setPageActive(active: Boolean) {
        pageActive = active
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setDurationCallback(callback: DurationCallback?) {
        durationCallback = callback
    }

    /** The page holding the video was shown or left. */
    override fun setCarouselPageActive(active: Boolean) {
        setPageActive(active)
        if (active) {
            resumeVideo()
        } else {
            pauseVideo()
        }
    }

    fun resumeVideo() {
        val p = player
        if (pageActive && autoPlay && p != null && prepared && !p.isPlaying) {
            p.start()
            playingSince = SystemClock.elapsedRealtime()
            emit(VideoState.Playing)
            removeCallbacks(progressTicker)
            post(progressTicker)
        }
    }

    fun pauseVideo() {
        val p = player
        if (p != null && prepared && p.isPlaying) {
            p.pause()
            stopWatching()
            emit(VideoState.Paused)
        }
    }

    /** The length of the video in ms; -1 until it is prepared. */
    val duration: Int
        get() = if (prepared) player?.duration ?: -1 else -1

    val currentPosition: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    fun seekTo(position: Int) {
        if (prepared) {
            player?.seekTo(position)
        }
    }

    /** Opens the video again, from the start (after the connection came back). */
    fun reload() {
        release()
        if (url != null && isAttachedToWindow) {
            open()
        }
    }

    /** How often the video ran to its end since the count was last reset. */
    val loopCount: Int
        get() = loops

    fun resetLoopCount() {
        loops = 0
    }

    /** How long the video played, in ms, since it was opened. */
    fun getTotalWatchedTime(): Long =
            watchedTime + if (playingSince >= 0) SystemClock.elapsedRealtime() - playingSince else 0

    /** The height of the picture as shown: the view's when cropped, else the video's fitted to the width. */
    val scaledHeight: Int
        get() = if (cropToFit || videoWidth <= 0 || videoHeight <= 0) measuredHeight else minOf(measuredHeight, measuredWidth * videoHeight / videoWidth)

    private fun open() {
        val p = MediaPlayer()
        player = p
        prepared = false
        watchedTime = 0L
        p.setOnPreparedListener {
            prepared = true
            if (p.videoWidth > 0 && p.videoHeight > 0) {
                setVideoSize(p.videoWidth, p.videoHeight)
            }
            applyVolume()
            emit(VideoState.Prepared)
            resumeVideo()
        }
        p.setOnCompletionListener {
            loops++
            stopWatching()
            durationCallback?.onProgressPercent(100)
            if (looping && player === p) {
                p.seekTo(0)
                p.start()
                playingSince = SystemClock.elapsedRealtime()
                post(progressTicker)
            } else {
                emit(VideoState.Stopped)
            }
        }
        p.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> emit(VideoState.Buffering)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> emit(VideoState.Buffered)
            }
            false
        }
        p.setOnErrorListener { _, _, _ ->
            release()
            emit(VideoState.Error)
            true
        }
        if (surface.holder.surface?.isValid == true) {
            p.setDisplay(surface.holder)
        }
        try {
            p.setDataSource(url)
            emit(VideoState.Preparing)
            p.prepareAsync()
        } catch (e: Exception) {
            release()
            emit(VideoState.Error)
        }
    }

    private fun release() {
        removeCallbacks(progressTicker)
        stopWatching()
        player?.release()
        player = null
        prepared = false
    }

    private fun stopWatching() {
        if (playingSince >= 0) {
            watchedTime += SystemClock.elapsedRealtime() - playingSince
            playingSince = -1
        }
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        player?.setVolume(volume, volume)
    }

    private fun emit(state: VideoState) {
        states.onNext(VideoStateMessage(state))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (url != null && player == null) {
            open()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (player != null) {
            release()
            emit(VideoState.Stopped)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player?.setDisplay(null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, width * videoHeight / videoWidth)
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        }
        // The picture keeps the video's shape: it covers the view when cropped, else fits inside it.
        var surfaceWidth = measuredWidth
        var surfaceHeight = measuredHeight
        if (videoWidth > 0 && videoHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
            val widthForHeight = surfaceHeight * videoWidth / videoHeight
            if ((widthForHeight > surfaceWidth) == cropToFit) {
                surfaceWidth = widthForHeight
            } else {
                surfaceHeight = surfaceWidth * videoHeight / videoWidth
            }
        }
        surface.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val x = (right - left - surface.measuredWidth) / 2
        val y = (bottom - top - surface.measuredHeight) / 2
        surface.layout(x, y, x + surface.measuredWidth, y + surface.measuredHeight)
    }
}
