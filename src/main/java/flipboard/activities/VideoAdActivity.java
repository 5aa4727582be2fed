/*
 * Plays one video ad full-screen from the "url" extra, with tap-to-show controls and, when a feed
 * item can be found, a caption and call-to-action label under the player. onCreate reads the
 * intent extras: metric values, orientation flag, resume position, section and item ids, and
 * fired-impression flags. onStart then calls playVideo, which rebuilds the layout, creates the
 * player and controls, and sets this activity as the player's listener. MediaPlayer callbacks size
 * the player to the screen and report progress. finish reports watched time and section time, then
 * returns the position and impression flags to the caller with result code 3.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.VideoPlayerView;
import flipboard.gui.board.VideoAdMetrics;
import flipboard.gui.dialog.LoadingDialog2;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionEvents.TimeSpentEvent;
import flipboard.io.NetworkManager;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdMetrics;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemResolver;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Log2;
import flipboard.ads.VastUtil;
import flipboard.video.VideoControlsView;

/**
 * Implements the player and click listener interfaces so that playVideo can register this activity
 * directly on the player; onPrepared also registers it for size changes.
 */
public class VideoAdActivity extends BaseFeedActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {

    public static final Log2 LOG = Log2.create("video");
    VideoPlayerView videoPlayer;
    private String videoUrl;
    AdMetricValues metricValues;
    VideoControlsView videoControls;
    /**
     * Comes from the "extra_is_portrait" extra and picks which sensor orientation playVideo locks
     * to.
     */
    private boolean isPortrait;
    /**
     * Video dimensions are stored so that onConfigurationChanged can resize the player without
     * asking the MediaPlayer again.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set only at the end of playVideo's try block; onResume closes the activity when this is
     * still false after the first resume.
     */
    private boolean viewCreated;
    private Observer<NetworkManager, Boolean, Boolean> networkListener;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private LoadingDialog2 loadingDialog;
    /**
     * Lets onResume tell the first resume, which happens before any check is needed, from later
     * ones.
     */
    private boolean firstResume = true;
    /**
     * Set only in onPrepared while a player exists; finish reports watched time only when this is
     * true.
     */
    private boolean playbackPrepared = false;
    View vastLabel;
    FeedItem feedItem;
    /**
     * Five flags handed to VideoAdMetrics.onVideoProgress; onCreate replaces them with the
     * "video_fired_imp" extra, and finish sends them back so they carry over between launches.
     */
    boolean[] firedImpressions = new boolean[5];
    /**
     * A value of -1 means no resume point, and playVideo then falls back to the "vast_seek_to"
     * extra; saved instance state overrides the intent value.
     */
    int resumePosition;
    Vast vast = null;
    Ad ad = null;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is registered only when there is a URL to reload, and it is removed again
        // in onDetachedFromWindow.
        if (videoUrl != null) {
            networkListener = new Observer<NetworkManager, Boolean, Boolean>() {
                @Override
                public final void onEvent(NetworkManager networkManager, Boolean first, Boolean second) {
                    // Acts only when the first event value is true. Playback is rebuilt through
                    // playVideo if it never advanced past position 0; otherwise it simply resumes.
                    if (first) {
                        if (videoPlayer.getCurrentPosition() <= 0) {
                            playVideo(Uri.parse(videoUrl));
                        } else {
                            videoPlayer.start();
                        }
                    }
                }
            };
            NetworkManager.instance.addConnectionObserver(networkListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (networkListener != null) {
            NetworkManager.instance.removeConnectionObserver(networkListener);
            // Clearing the field makes a second detach a no-op.
            networkListener = null;
        }
    }

    @Override
    public final void setDefaultOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run before any content view is set; the layout is only set later, in
        // playVideo.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        applyWindowStyle = false;
        // Assumes the intent always carries extras; getExtras() is dereferenced here without a
        // check.
        videoUrl = getIntent().getExtras().getString("url");
        metricValues = getIntent().getExtras().getParcelable("impressionValues");
        isPortrait = getIntent().getExtras().getBoolean("extra_is_portrait", false);
        resumePosition = getIntent().getExtras().getInt("vast_resume_position", -1);
        if (savedInstanceState != null) {
            // The saved value wins over the intent extra, and the intent value is used when the
            // key is absent.
            resumePosition = savedInstanceState.getInt("vast_resume_position", resumePosition);
        }

        String sectionId = getIntent().getExtras().getString("extra_section_id");
        if (sectionId != null) {
            super.section = FlipboardManager.instance.getUser().getSectionById(sectionId);
        }
        String itemId = getIntent().getExtras().getString("vast_feed_item_id");
        // The item can only be looked up once a section has been resolved; the resolved item
        // replaces the raw one found in the section.
        if (itemId != null && super.section != null) {
            feedItem = super.section.findItemById(itemId);
            feedItem = ItemResolver.resolve(feedItem);
        }
        // Without a feed item, vast and ad stay null and no label is built in playVideo.
        if (feedItem != null) {
            vast = feedItem.getVAST();
            ad = feedItem.getFlintAd();
        }

        if (metricValues == null) {
            FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "video_activity_has_null_metric_values");
        }
        if (videoUrl == null) {
            LOG.warning("No URL given");
            LOG.info(getString(R.string.compose_url_shorten_error));
            finish();
        }
        // This replaces the default array from the field initializer; the null check restores a
        // fresh five-element array when the extra is absent.
        firedImpressions = getIntent().getExtras().getBooleanArray("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }
    }

    @Override
    public final String getUsageName() {
        return "video_ad";
    }

    @Override
    public void onClick(View v) {
        // Controls appear only when the click is not being ignored, the controls exist, and the
        // activity is active and not finishing.
        if (!FlipboardManager.shouldIgnoreClick() && videoControls != null && isActive && !isFinishing()) {
            videoControls.show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the audio focus that playVideo requested, then reports 100% progress with the
        // final flag set.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }
        VideoAdMetrics.onVideoProgress(100, metricValues, VastUtil.getTrackingEvents(vast), firedImpressions, true);
        // Only VAST ads close automatically at the end; other ads stay on screen after completion.
        if (vast != null) {
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Logs the MediaPlayer what and extra codes, then closes the activity, which still runs
        // the reporting in finish.
        LOG.warning("Error playing video ad: %d, %d", what, extra);
        log.info("VideoAdActivity dismiss");
        finish();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Dimensions are stored before the size listener is attached, so later size changes
        // overwrite them.
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);

        if (videoPlayer != null) {
            int orientation = getScreenOrientation();
            videoPlayer.setVideoSize(videoWidth, videoHeight, orientation);

            updateVastLabelVisibility(orientation);

            videoControls.setEnabled(true);
            videoPlayer.start();
            videoControls.show();

            // The loading dialog stays up while either dimension is 0; onVideoSizeChanged
            // dismisses it once both dimensions become positive.
            if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            // Marks that a player was prepared, so finish can ask it for total watched time.
            playbackPrepared = true;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Mirrors onPrepared: it stores the new size, dismisses the loading dialog once both sides
        // are positive, and re-fits the player to the current screen shape.
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        int orientation = getScreenOrientation();
        videoPlayer.setVideoSize(width, height, orientation);

        updateVastLabelVisibility(orientation);

    }

    /**
     * The label is shown only in portrait; landscape and square screens remove it from layout.
     * playVideo creates it INVISIBLE, so it stays hidden until the first sizing callback.
     */
    private void updateVastLabelVisibility(int orientation) {
        if (vastLabel != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                vastLabel.setVisibility(View.VISIBLE);
            } else {
                vastLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void finish() {
        // Watched time is reported only if playback was prepared and metric values exist.
        if (playbackPrepared && metricValues != null) {
            long watchedTime = videoPlayer.getTotalWatchedTime();
            AdMetrics.trackMetricValue(metricValues.playback_duration, watchedTime, null);
        }

        Intent i = new Intent();
        // Time spent is the stored active time plus the current resumed span, in milliseconds. For
        // example, activeTime 5000 plus a resume 2000 ms ago gives 7000.
        long elapsedTimeInSection = activeTime;
        if (resumeTimestamp > 0) {
            elapsedTimeInSection += System.currentTimeMillis() - resumeTimestamp;
        }
        if (super.section != null) {
            SectionEvents.timeSpentEvents.post(new TimeSpentEvent(super.section, elapsedTimeInSection));
        }
        if (videoPlayer != null) {
            // The position is returned only when a player was built.
            i.putExtra("vast_seek_to", videoPlayer.getCurrentPosition());
        }
        i.putExtra("video_fired_imp", firedImpressions);
        // Result code 3 carries "vast_seek_to" and "video_fired_imp" back to the launching
        // activity.
        setResult(3, i);
        super.finish();
        // The exit animation is overridden right after super.finish so that it applies to this
        // close.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onStart() {
        log.info("VideoAdActivity onStart");
        super.onStart();
        // Runs on every start, so the layout and player are rebuilt each time the activity returns
        // to the foreground; the seek logic in playVideo restores the position.
        playVideo(Uri.parse(videoUrl));
    }

    @Override
    protected void onResume() {
        log.info("VideoAdActivity onResume");
        super.onResume();
        if (!firstResume && !viewCreated) {
            // resumed again without the player having been set up
            finish();
        }
        firstResume = false;
        // The fullscreen flags are applied again on every resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    final void playVideo(Uri uri) {
        // Locks the screen to the sensor variant of the orientation chosen by the extra, so the
        // device can still flip 180 degrees.
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // A new dialog is created on each call, and the sizing callbacks dismiss it.
        loadingDialog = new LoadingDialog2();
        loadingDialog.show(this, "loading");
        try {
            // Setting the content view replaces any layout from an earlier call, so repeated
            // playVideo calls do not stack players.
            setContentView(R.layout.video_landscape);
            final RelativeLayout videoFrameLayout = (RelativeLayout)findViewById(R.id.video_landscape_layout);
            videoFrameLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.true_black));
            RelativeLayout.LayoutParams playerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Both runnables passed to the player are empty.
            videoPlayer = new VideoPlayerView(this, new Runnable() {
                @Override
                public void run() {
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
            videoFrameLayout.addView(videoPlayer, playerLayoutParams);

            videoPlayer.setOnCompletionListener(this);
            videoPlayer.setOnErrorListener(this);
            videoPlayer.setOnPreparedListener(this);
            videoPlayer.setOnClickListener(this);
            // A generated id is needed so that the RelativeLayout rules for the controls and the
            // label can refer to the player.
            videoPlayer.setId(View.generateViewId());

            videoControls = new VideoControlsView(this, new VideoControlsCallbacks(this));
            // wire up the play/pause button and the seek bar of the controls
            videoControls.playPauseButton.setOnClickListener(
                    (View.OnClickListener) new VideoControlsView.PlayPauseClickListener(videoControls));
            // The controls' own listener object is installed on the seek bar, and its range is set
            // to 0–1000 on the next line.
            videoControls.seekBar.setOnSeekBarChangeListener(
                    (SeekBar.OnSeekBarChangeListener) videoControls.seekBarListener);
            videoControls.seekBar.setMax(1000);
            RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The controls overlay the bottom edge of the player and span its full width.
            controlLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
            controlLayoutParams.addRule(RelativeLayout.ALIGN_START, videoPlayer.getId());
            controlLayoutParams.addRule(RelativeLayout.ALIGN_END, videoPlayer.getId());
            videoFrameLayout.addView(videoControls, controlLayoutParams);

            videoPlayer.setVideoURI(uri);
            // A resumePosition of 0 or more always wins, even 0. Otherwise "vast_seek_to" is used
            // only when it is above 0. For example, resume -1 with seekTo 12000 seeks to 12000,
            // while resume 0 seeks to 0.
            int seekTo = getIntent().getExtras().getInt("vast_seek_to", -1);
            if (resumePosition >= 0) {
                videoPlayer.seekTo(resumePosition);
            } else if (seekTo > 0) {
                videoPlayer.seekTo(seekTo);
            }

            if (feedItem != null) {
                // The label is inflated without a parent and starts INVISIBLE until
                // updateVastLabelVisibility runs.
                vastLabel = getLayoutInflater().inflate(R.layout.vast_label, null);
                vastLabel.setVisibility(View.INVISIBLE);
                FLTextView vastCallToAction = (FLTextView) vastLabel.findViewById(R.id.vast_call_to_action);
                FLTextView vastVideoLabel = (FLTextView) vastLabel.findViewById(R.id.vast_video_label);
                TextView vastVideoCaption = (TextView) vastLabel.findViewById(R.id.vast_video_caption);

                RelativeLayout.LayoutParams vastLabelParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                String reasonText = "";
                if (feedItem.getReason() != null) {
                    reasonText = feedItem.getReason().getText();
                }
                // An empty or missing reason hides the label text with INVISIBLE, which keeps its
                // space in the layout.
                if (TextUtils.isEmpty(reasonText)) {
                    vastVideoLabel.setVisibility(View.INVISIBLE);
                } else {
                    vastVideoLabel.setText(reasonText);
                }

                ViewUtil.setText(vastVideoCaption, feedItem.getCaption());

                String ctaString = feedItem.getCta_text();
                // The call-to-action is shown only when there is text; tapping it closes the
                // activity through finish, so the metrics are still reported.
                if (TextUtils.isEmpty(ctaString)) {
                    vastCallToAction.setVisibility(View.INVISIBLE);
                } else {
                    vastCallToAction.setText(ctaString);
                    vastCallToAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
                // The label sits below the player, so it is only visible where the player leaves
                // room, such as in portrait.
                vastLabelParams.addRule(RelativeLayout.BELOW, videoPlayer.getId());
                videoFrameLayout.addView(vastLabel, vastLabelParams);
            }

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // The focus listener ignores changes; it is kept in a field so that onPause and
                // onCompletion can abandon the same request.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            viewCreated = true;
        } catch (Exception e) {
            LOG.error(e);
        }
    }


    /**
     * Derives the orientation from the display's pixel size rather than the configuration. For
     * example, 1080x1920 gives portrait, 1920x1080 gives landscape, and equal sides give square.
     */
    private int getScreenOrientation(){
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        int orientation;
        if (width == height) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if (width < height) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The content view is re-laid-out, and then the player is re-fitted using the stored video
        // size and the new screen shape.
        super.onConfigurationChanged(newConfig);
        View popupLayout = getContentView();
        if (popupLayout != null) {
            popupLayout.requestLayout();
            popupLayout.invalidate();
        }
        if (videoPlayer != null) {
            int orientation = getScreenOrientation();
            videoPlayer.setVideoSize(videoWidth, videoHeight, orientation);
            updateVastLabelVisibility(orientation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the position only when the duration is known (above 0), and pauses playback;
        // onCreate restores it under the same key.
        if (videoPlayer.getDuration() > 0) {
            resumePosition = videoPlayer.getCurrentPosition();
            videoPlayer.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        log.info("VideoAdActivity onPause");
        // Gives up audio focus first, then hands the pause to observableOnIo instead of pausing
        // inline.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }
        FlipboardManager.observableOnIo(new Runnable() {
            @Override
            public void run() {
                if (videoPlayer != null && videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        log.info("VideoAdActivity onPause");
        // The collapse metric is tracked only when the item has video info with metric values.
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            AdMetrics.track(feedItem.getVideoInfo().metric_values.collapse, ad, true);
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Hides visible controls before the activity is torn down.
        if (videoControls != null && videoControls.isShowing()) {
            videoControls.hide();
        }
        super.onDestroy();
    }

}
