package flipboard.gui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.VideoView

/**
 * An inline video on a page: it plays (muted, looping) while its page is the one shown and
 * autoplay is on, and pauses when the page is flipped away.
 */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val video = VideoView(context)
    private var url: String? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var pageActive = false
    private var autoPlay = false

    init {
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        video.setOnPreparedListener { player ->
            player.isLooping = true
            player.setVolume(0f, 0f)
        }
    }

    fun setVideoUrl(url: String?) {
        this.url = url
        if (url != null) {
            video.setVideoURI(Uri.parse(url))
        }
    }

    /** The video's own size, so the view keeps its shape before the video loads. */
    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun setPageActive(active: Boolean) {
        pageActive = active
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun resumeVideo() {
        if (pageActive && autoPlay && url != null) {
            video.start()
        }
    }

    fun pauseVideo() {
        if (video.isPlaying) {
            video.pause()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * videoHeight / videoWidth, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
