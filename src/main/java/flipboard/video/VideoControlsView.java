/*
 * Builds a horizontal bar over a translucent black background holding a play/pause button, a seek
 * bar that takes the spare width, and a mute button; the bar starts hidden. show() makes it
 * visible, starts a loop that every 250 ms copies the listener's position and buffer level into
 * the seek bar, and schedules hide() after 3 s. Each interaction calls show() again, which
 * restarts both timers. Every read of playback state and every action goes through
 * VideoControlsListener, and PlayPauseClickListener toggles playback through the same listener.
 */
package flipboard.video;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import flipboard.app.R;

/**
 * The controls over a full-screen video: play/pause, a seek bar (0..max over the video's length)
 * and mute. They show for a few seconds when asked to, and the seek bar follows the playback
 * while they show. The player is reached through the listener.
 */
public class VideoControlsView extends LinearLayout {

    /** What the controls act on. */
    public interface VideoControlsListener {
        void onResumePlayback();

        void onPausePlayback();

        void onMute();

        void seekTo(int seekPosition);

        int getDuration();

        int getCurrentPosition();

        boolean isPlaying();

        int getBufferPercentage();
    }

    private static final int SHOW_TIME_MS = 3000;
    private static final int PROGRESS_INTERVAL_MS = 250;

    final VideoControlsListener listener;
    public final ImageButton playPauseButton;
    public final SeekBar seekBar;
    public final ImageButton muteButton;
    /** Seeks the video while the user drags the seek bar. */
    public final Object seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                // Converts bar progress to a playback position, multiplying in long so duration ×
                // progress cannot overflow an int. For example, duration 600000 with progress 500
                // of max 1000 gives 300000. Only user drags seek here; the progress loop's own
                // setProgress calls arrive with fromUser false.
                listener.seekTo((int) ((long) listener.getDuration() * progress / bar.getMax()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // While a finger is on the bar the pending hide is cancelled, so the controls stay up
            // for the whole drag.
            removeCallbacks(hideRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Releasing the bar re-shows the controls, which restarts the 3 s hide countdown from
            // that moment.
            show();
        }
    };
    private boolean showing;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing) {
                // The loop reposts itself only while showing, and hide() clears the flag and
                // removes any pending post, so hiding ends it.
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoControlsView(Context context, VideoControlsListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        addView(playPauseButton);
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        muteButton = new ImageButton(context);
        muteButton.setBackgroundColor(Color.TRANSPARENT);
        muteButton.setImageResource(R.drawable.ic_mute);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    // Mutes the device's music stream when the audio service is available, then
                    // lets the listener react and keeps the controls up.
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                }
                VideoControlsView.this.listener.onMute();
                show();
            }
        });
        addView(muteButton);
        setVisibility(GONE);
        playPauseButton.setImageResource(R.drawable.audio_play_arrow);
    }

    /** Shows the controls for a few seconds. */
    public void show() {
        showing = true;
        setVisibility(VISIBLE);
        updatePlayPause();
        // Removing before posting keeps a single progress loop however often show() is called. The
        // same holds for the hide, which is pushed back to 3 s after the latest call.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIME_MS);
    }

    public void hide() {
        showing = false;
        setVisibility(GONE);
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
    }

    public boolean isShowing() {
        return showing;
    }

    void updateProgress() {
        int duration = listener.getDuration();
        if (duration > 0) {
            // Scales the position to the bar: position 45000 of duration 90000 with max 100 gives
            // 50. This is skipped while the duration is 0 or less, which would otherwise divide by
            // zero.
            seekBar.setProgress((int) ((long) listener.getCurrentPosition() * seekBar.getMax() / duration));
        }
        // Scales the buffer percentage to the bar: 40 percent with max 1000 gives 400.
        seekBar.setSecondaryProgress(listener.getBufferPercentage() * seekBar.getMax() / 100);
        updatePlayPause();
    }

    void updatePlayPause() {
        playPauseButton.setImageResource(listener.isPlaying() ? R.drawable.audio_pause : R.drawable.audio_play_arrow);
    }

    /** Pauses a playing video, else plays it on. */
    public static class PlayPauseClickListener implements OnClickListener {
        private final VideoControlsView controls;

        public PlayPauseClickListener(VideoControlsView controls) {
            this.controls = controls;
        }

        @Override
        public void onClick(android.view.View v) {
            if (controls.listener.isPlaying()) {
                controls.listener.onPausePlayback();
            } else {
                controls.listener.onResumePlayback();
            }
            // Re-showing refreshes the play/pause icon to the new state and restarts the hide
            // timer.
            controls.show();
        }
    }
}
