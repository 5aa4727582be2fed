package flipboard.service.audio

import android.media.MediaPlayer
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.EventBus

/**
 * Plays the audio of audio items, one at a time, through a MediaPlayer.
 */
class AudioPlayer(private val player: MediaPlayer) {

    /** What the player does, as audio views show it. */
    enum class StateType { PLAYING, BUFFERING }

    /**
     * The app went to the background: playing audio goes on, but a player that is not playing
     * gives up its resources, and the service loads its track again on play.
     */
    fun onAppBackground() {
        if (!player.isPlaying) {
            player.reset()
            MediaPlayerService.onPlayerReset()
        }
    }

    fun isPlaying(): Boolean = MediaPlayerService.isPlaying()

    /** A track is loading and will play once enough of it has come. */
    fun isBuffering(): Boolean = MediaPlayerService.isBuffering()

    fun getCurrentItem(): FeedItem? = currentItem

    companion object {
        /** The audio item of the track loading or playing, null when the audio was not started from an item. */
        @JvmField
        var currentItem: FeedItem? = null

        /** The audio items of the service's tracks, in their order, as the tap that started the audio gave them. */
        @JvmField
        var items: List<FeedItem> = emptyList()

        /** Told whether the player plays each time it loads, plays, pauses or stops. */
        @JvmField
        val stateChanges = EventBus<Boolean>()

        /** The player of the running audio service, null while no audio service runs. */
        @JvmStatic
        val instance: AudioPlayer?
            get() = FlipboardManager.instance.audioService
    }
}
