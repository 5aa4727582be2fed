package flipboard.gui.section.item

import android.view.View
import flipboard.gui.board.VideoAdMetrics
import flipboard.model.FeedItem
import flipboard.util.VideoLauncher

/** A tap on an item's inline video: the item's video ad plays full screen, and the tap is reported. */
class VideoClickListener(private val item: FeedItem) : View.OnClickListener {
    override fun onClick(view: View) {
        val videoInfo = item.videoInfo ?: return
        VideoLauncher.startVideoAd(view.context, videoInfo, null)
        VideoAdMetrics.onVideoClicked(item.adMetricValues, item.flintAd, null)
    }
}
