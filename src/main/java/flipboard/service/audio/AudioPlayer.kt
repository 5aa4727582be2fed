package flipboard.service.audio

import android.media.MediaPlayer

/**
 * Plays the audio of audio items, one at a time, through a MediaPlayer.
 */
class AudioPlayer(private val player: MediaPlayer) {
    /**
     * The app went to the background: playing audio goes on, but a player that is not playing
     * gives up its resources.
     */
    fun onAppBackground() {
        if (!player.isPlaying) {
            player.reset()
        }
    }
}
