package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.audio.AudioPlayer

/**
 * The view of an audio item on a page: its title, marked as playing while the player plays this
 * item, with a spinner while the item's audio loads.
 */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), SectionItem {

    private val title = TextView(context)
    private val spinner = ProgressBar(context).apply { isIndeterminate = true }
    private var item: FeedItem? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(title)
        addView(spinner)
        spinner.visibility = View.GONE
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        title.text = item.title
        isActivated = false
        spinner.visibility = View.GONE
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    /** The player's state for the given item; a view showing another item shows it as not playing. */
    fun updateAudioState(stateType: AudioPlayer.StateType, feedItem: FeedItem?) {
        val mine = feedItem != null && feedItem == item
        isActivated = mine && stateType == AudioPlayer.StateType.PLAYING
        spinner.visibility = if (mine && stateType == AudioPlayer.StateType.BUFFERING) View.VISIBLE else View.GONE
    }
}
