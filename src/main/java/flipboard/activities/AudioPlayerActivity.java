/*
 * Shows the track that MediaPlayerService is playing and drives the service through start-service
 * intents that carry an action code. The buttons never touch the player directly: each sends an
 * action, and the screen redraws from the service's state. It redraws on resume and on each
 * AudioPlayer state-change event, which is bound to the title view.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.audio.AudioPlayer;
import flipboard.service.audio.AudioTrackInfo;
import flipboard.service.audio.MediaPlayerService;
import flipboard.util.FlipboardUtils;

/**
 * The audio player screen, opened from the audio notification and the section screen's audio
 * control: the playing track, with play or pause and close, which act on MediaPlayerService.
 */
public class AudioPlayerActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        // Logged only when a notification opened the screen, so the -1 default is never used.
        if (getIntent().hasExtra("extra_notification_id")) {
            log.info("audio player opened from notification %d", getIntent().getIntExtra("extra_notification_id", -1));
        }
        findViewById(R.id.notification_button_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen from the service's state at the time of the click, so the
                // one button toggles between play and pause.
                sendAction(MediaPlayerService.isPlaying() ? MediaPlayerService.ACTION_PAUSE : MediaPlayerService.ACTION_PLAY);
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(MediaPlayerService.ACTION_CLOSE);
                // The screen closes along with the player.
                finish();
            }
        });
        // The emitted value is ignored; showTrack reads the state from the service again.
        FlipboardUtils.bindToView(AudioPlayer.stateChanges.events(), findViewById(R.id.title)).subscribe(playing -> {
            showTrack();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return so the screen matches whatever changed while it was away.
        showTrack();
    }

    /** Shows the service's track and whether it plays; called again each time the service tells a change. */
    void showTrack() {
        // With no current track, the title and artist are blank; a track without an artist shows a
        // blank artist line.
        AudioTrackInfo track = MediaPlayerService.currentTrack();
        ((TextView) findViewById(R.id.title)).setText(track != null ? track.title : "");
        ((TextView) findViewById(R.id.content)).setText(track != null && track.artist != null ? track.artist : "");
        ((ImageView) findViewById(R.id.notification_button_play_pause)).setImageResource(
                MediaPlayerService.isPlaying() ? R.drawable.audio_pause : R.drawable.audio_play_arrow);
    }

    void sendAction(int action) {
        // The action goes as the int extra "audio_action" to MediaPlayerService, which handles it.
        startService(new Intent(this, MediaPlayerService.class).putExtra("audio_action", action));
    }

    @Override
    public String getPageName() {
        return "audio_player";
    }
}
