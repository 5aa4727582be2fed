/*
 * Tapping the view starts playback of its item through the media player service, and the player's
 * state comes back through updateAudioState, which marks the view activated while this item plays
 * and shows the spinner while it buffers. bind must come before a tap, since play does nothing
 * without an item. The queue handed to the player is built from the section's audio items, so the
 * tapped item can be followed by the section's other audio.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.audio.AudioPlayer
import flipboard.service.audio.AudioTrackInfo
import flipboard.service.audio.MediaPlayerService

/**
 * The view of an audio item on a page: its title, marked as playing while the player plays this
 * item, with a spinner while the item's audio loads.
 */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), SectionItem {

    private val title = TextView(context)
    private val spinner = ProgressBar(context).apply { isIndeterminate = true }
    private var item: FeedItem? = null
    private var section: Section? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(title)
        addView(spinner)
        spinner.visibility = View.GONE
        setOnClickListener { play() }
        setBackgroundResource(R.drawable.audio_item_background)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        title.text = item.title
        // A reused view must drop the previous item's playing marks until updateAudioState next
        // reports on the new item.
        isActivated = false
        spinner.visibility = View.GONE
    }

    override fun getItem(): FeedItem? = item

    fun play() {
        val item = item ?: return
        // With section items [A audio, B text, C audio] and C tapped, the queue is [A, C] and
        // index 1 goes to the service. When the item is not among them (no section, or not audio),
        // the queue is just [item] at index 0.
        val queue = section?.items.orEmpty().filter { it.isAudio }.let { if (item in it) it else listOf(item) }
        AudioPlayer.items = queue
        val tracks = queue.map { AudioTrackInfo().apply { url = it.audioURL; title = it.title; artist = it.authorDisplayName } }
        context.startService(Intent(context, MediaPlayerService::class.java)
                .putExtra("audio_tracks", JsonParser.toJson(tracks)).putExtra("audio_track_index", queue.indexOf(item)))
        // The control is looked up from the root view; when no view has that id, nothing is shown.
        rootView.findViewById<View>(R.id.audio_control)?.visibility = View.VISIBLE
    }

    override fun getView(): View = this

    /** The player's state for the given item; a view showing another item shows it as not playing. */
    fun updateAudioState(stateType: AudioPlayer.StateType, feedItem: FeedItem?) {
        // Items are compared with equals, and a null item never matches, so other views fall back
        // to not playing.
        val mine = feedItem != null && feedItem == item
        isActivated = mine && stateType == AudioPlayer.StateType.PLAYING
        spinner.visibility = if (mine && stateType == AudioPlayer.StateType.BUFFERING) View.VISIBLE else View.GONE
    }
}
