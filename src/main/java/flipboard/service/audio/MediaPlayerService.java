package flipboard.service.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import flipboard.json.JsonParser;
import flipboard.notifications.AudioNotification;
import flipboard.notifications.Notification2;
import flipboard.service.FlipboardManager;
import flipboard.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays a list of audio tracks in the background, one after another, and keeps the audio
 * notification (AudioNotification) showing the track and whether it plays. Started with the
 * tracks (extra "audio_tracks", a JSON list of AudioTrackInfo, and "audio_track_index"), then with
 * the notification's controls (extra "audio_action"): 1001 pause, 1002 next, 1003 previous,
 * 1004 play, 1005 close, 1006 play the track again from its start.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final int ACTION_PAUSE = 1001;
    public static final int ACTION_NEXT = 1002;
    public static final int ACTION_PREVIOUS = 1003;
    public static final int ACTION_PLAY = 1004;
    public static final int ACTION_CLOSE = 1005;
    public static final int ACTION_REPLAY = 1006;
    static final Log2 log = Log2.create("audio");
    private static volatile MediaPlayerService current;

    final List<AudioTrackInfo> tracks = new ArrayList<>();
    int index;
    MediaPlayer player;
    boolean prepared;
    boolean playing;
    boolean loading;
    /** The player gave up the track while the app was in the background; play loads it again. */
    boolean released;

    /** The track of the running service, or null when nothing is playing or paused. */
    public static AudioTrackInfo currentTrack() {
        MediaPlayerService service = current;
        return service == null || service.tracks.isEmpty() ? null : service.tracks.get(service.index);
    }

    public static boolean isPlaying() {
        MediaPlayerService service = current;
        return service != null && service.playing;
    }

    /** True while a track of the running service is loading to play. */
    public static boolean isBuffering() {
        MediaPlayerService service = current;
        return service != null && service.loading;
    }

    /** The player was reset while not playing, as the app went to the background: its track is neither loaded nor loading. */
    static void onPlayerReset() {
        MediaPlayerService service = current;
        if (service != null) {
            service.prepared = false;
            service.loading = false;
            service.released = true;
            service.showNotification();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        FlipboardManager.instance.setAudioService(new AudioPlayer(player));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("audio_tracks")) {
            tracks.clear();
            tracks.addAll(Arrays.asList(JsonParser.fromJson(intent.getStringExtra("audio_tracks"), AudioTrackInfo[].class)));
            load(intent.getIntExtra("audio_track_index", 0));
        }
        int action = intent != null ? intent.getIntExtra("audio_action", 0) : 0;
        log.info("audio action %d", action);
        switch (action) {
            case ACTION_PAUSE:
                if (prepared && playing) {
                    player.pause();
                    playing = false;
                    showNotification();
                }
                break;
            case ACTION_PLAY:
                if (prepared && !playing) {
                    player.start();
                    playing = true;
                    showNotification();
                } else if (released) {
                    load(index);
                }
                break;
            case ACTION_NEXT:
                if (index + 1 < tracks.size()) {
                    load(index + 1);
                }
                break;
            case ACTION_PREVIOUS:
                if (index > 0) {
                    load(index - 1);
                }
                break;
            case ACTION_REPLAY:
                if (prepared) {
                    player.seekTo(0);
                    if (!playing) {
                        player.start();
                        playing = true;
                        showNotification();
                    }
                } else if (released) {
                    load(index);
                }
                break;
            case ACTION_CLOSE:
                stopSelf();
                break;
            default:
        }
        return START_NOT_STICKY;
    }

    /** Prepares the track at i; it plays once prepared. */
    void load(int i) {
        if (tracks.isEmpty()) {
            return;
        }
        index = i;
        AudioPlayer.currentItem = i < AudioPlayer.items.size() ? AudioPlayer.items.get(i) : null;
        prepared = false;
        playing = false;
        loading = false;
        released = false;
        player.reset();
        try {
            player.setDataSource(tracks.get(i).url);
            player.prepareAsync();
            loading = true;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            log.warning("cannot play %s: %s", tracks.get(i).url, e);
        }
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        loading = false;
        mediaPlayer.start();
        playing = true;
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (index + 1 < tracks.size()) {
            load(index + 1);
        } else {
            playing = false;
            showNotification();
        }
    }

    void showNotification() {
        AudioPlayer.stateChanges.post(playing);
        AudioTrackInfo track = currentTrack();
        if (track != null) {
            new AudioNotification(playing, track, playing).show(this);
        }
    }

    @Override
    public void onDestroy() {
        player.release();
        playing = false;
        current = null;
        FlipboardManager.instance.setAudioService(null);
        AudioPlayer.stateChanges.post(false);
        Notification2.cancel(this, 3);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
