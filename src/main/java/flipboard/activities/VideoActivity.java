/*
 * Plays a video item opened from a feed. onStart reads the "uri" extra, whose "url" query
 * parameter holds the video address, and takes one path: embed HTML in a WebView, a native
 * VideoPlayerView with a MediaController when the uri host is "h264", the YouTube app or
 * YouTubePlayerActivity for youtube.com links, or an outside viewer for anything else. The
 * MediaPlayer callbacks size the view, hide the loading dialog and end the screen through dismiss,
 * which records one playback usage event. finish posts the active time to the section. onResume
 * closes the activity when the user returns after playback was handed to another app.
 */
package flipboard.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.VideoPlayerView;
import flipboard.gui.dialog.LoadingDialog2;
import flipboard.gui.section.SectionEvents.TimeSpentEvent;
import flipboard.gui.section.SectionEvents;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;
import flipboard.util.YouTubeHelper;

import java.util.List;

public class VideoActivity extends BaseFeedActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {

    public static final Log2 log2 = Log2.create("video");
    public static final Log2 usageLog = Log2.create("usage");
    /**
     * Spinner shown while loading; it is set to null once dismissed, so each path dismisses it at
     * most once.
     */
    private LoadingDialog2 loadingDialog;
    /**
     * Set once onStart has begun an embedded or native playback; onResume uses it to close the
     * screen when playback went elsewhere.
     */
    private boolean playbackStarted;
    RelativeLayout container;
    WebView webView;
    VideoPlayerView videoView;
    MediaController mediaController;
    /**
     * Last known video size in pixels from the player, reused when the configuration changes.
     */
    int videoHeight;
    int videoWidth;
    /**
     * Address currently playing; onStart skips all setup when the decoded URL equals it, so
     * restarting the activity does not reload the video.
     */
    Uri videoUri;

    /**
     * Shared buffer filled from the default display before the embed height is worked out.
     */
    static DisplayMetrics displayMetrics = new DisplayMetrics();
    private String sectionId;
    private String articleUrl;
    private String navFrom;
    /**
     * Set in onPrepared; recordUsage stores the time elapsed since then in timeSpent.
     */
    long playStartTime;
    long timeSpent;
    private boolean fromSection;
    /**
     * Duration in ms, 0 until prepared; recordUsage then reports 0 percent rather than dividing by
     * zero.
     */
    int videoDuration = 0;
    /**
     * -1 means not yet decided: completion sets 100, error sets 0, and otherwise recordUsage works
     * it out from the current position.
     */
    int playbackPercent = -1;

    // Check if we are starting for the first time, or when we resume from the paused state
    private boolean firstResume = true;

    /**
     * Time onCreate ran; onDestroy uses it for the whole view duration, paused time included.
     */
    long viewStartTime;

    /**
     * True between onCreate and onDestroy; the embed path adds the WebView only while it is true.
     */
    boolean isCreated;

    /**
     * Kept so the same listener can abandon audio focus in onCompletion and onPause.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Taken before super.onCreate, so the view time includes the base setup.
        viewStartTime = System.currentTimeMillis();

        // Window features must be requested before any content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        isCreated = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSection = extras.getBoolean("fromSection");
            // Opens are tracked only for items launched from a section, matching the close
            // tracking in onDestroy.
            if (fromSection) {
                String navFrom = extras.getString("flipboard_nav_from");
                DetailActivity.trackItemOpen(currentItem, section, navFrom);
            }
            this.navFrom = extras.getString("flipboard_nav_from");
            this.sectionId = extras.getString("sid");
            this.articleUrl = extras.getString("article_url");
        }
    }

    @Override
    public final void onDisplayHidden() {}

    @Override
    public void onClick(View v) {
        if (FlipboardManager.shouldIgnoreClick()) return;
        if (mediaController != null) {
            if (!isActive || isFinishing()) return;
            // A tap on the video shows the controls for 5000 ms; the tap is ignored when the
            // activity is inactive or finishing.
            mediaController.show(5000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Gives up the audio focus taken in onStart before closing.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }
        // Marks full playback, so recordUsage does not derive a percent from the position.
        playbackPercent = 100;
        dismiss();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log2.error("Error playing video: %d, %d", what, extra);
        // Records 0 percent playback, then closes through the same path as completion.
        playbackPercent = 0;
        dismiss();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        videoHeight = player.getVideoHeight();
        videoWidth = player.getVideoWidth();
        videoDuration = player.getDuration();

        // Size and duration are known now. The spinner is dropped only once a non-zero size is
        // reported; otherwise onVideoSizeChanged drops it later.
        if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        player.setOnVideoSizeChangedListener(this);

        mediaController.setEnabled(true);
        player.setScreenOnWhilePlaying(true);
        final Bundle extras = getIntent().getExtras();
        // The "should_loop" extra makes the player repeat.
        final boolean playVideoOnLoop = extras.getBoolean("should_loop");
        if (playVideoOnLoop) {
            player.setLooping(true);
        }
        if (videoView != null) {
            videoView.setVideoSize(videoWidth, videoHeight, getScreenOrientation());
            // Resetting the guard lets recordUsage submit for this playback; the start time is
            // reset along with it.
            usageSubmitted = false;
            playStartTime = System.currentTimeMillis();
            videoView.start();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // Some streams report their size only after preparing, so the view is resized here and the
        // spinner dropped once both sides are positive.
        videoHeight = height;
        videoWidth = width;

        if (videoHeight > 0 && videoWidth > 0 && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        videoView.setVideoSize(width, height, getScreenOrientation());
    }

    /**
     * Used on completion and on error; usage is recorded before finishing.
     */
    private void dismiss() {
        usageLog.info("VideoActivity dismiss");
        recordUsage();

        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Active time is the stored activeTime plus, while resumed, the time since
        // resumeTimestamp. For example, 40000 ms stored and a resume 5000 ms ago give 45000 ms,
        // posted as a TimeSpentEvent.
        long userActiveTime = activeTime; // Total amount of time user was active in this section
        if (resumeTimestamp > 0) {
            long millisSinceLastActivity = System.currentTimeMillis() - resumeTimestamp;
            userActiveTime += millisSinceLastActivity;
        }
        if (section != null) {
            SectionEvents.timeSpentEvents.post(new TimeSpentEvent(section, userActiveTime));
        }

        // Result code 3 is returned with an empty intent.
        setResult(3, intent);
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; the URL comparison below keeps the setup from repeating.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Uri clickedURI = (Uri) extras.get("uri");
            String videoEmbedHtml = extras.getString("videoEmbedHTML");
            if (clickedURI != null) {
                // The real address is the decoded "url" query parameter, while the uri host names
                // the provider.
                Uri originalUrl = Uri.parse(Uri.decode(clickedURI.getQueryParameter("url")));
                String videoProvider = clickedURI.getHost();

                if (!originalUrl.equals(videoUri)) {
                    videoUri = originalUrl;

                    // Embed path: it needs the "videoEmbedHTML" extra and a host without
                    // "youku.com". It builds a JavaScript-enabled WebView and loads the HTML with
                    // the video address as the base URL.
                    if (videoEmbedHtml != null && !videoUri.getHost().contains("youku.com")) {
                        try {
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            loadingDialog = new LoadingDialog2();
                            loadingDialog.show(this, "loading");

                            webView = new FLWebView(this);
                            WebSettings settings = webView.getSettings();
                            settings.setJavaScriptEnabled(true);
                            settings.setPluginState(WebSettings.PluginState.ON);
                            VideoWebViewClient client = new VideoWebViewClient();
                            webView.setWebViewClient(client);

                            webView.setWebChromeClient(new VideoChromeClient());

                            setContentView(R.layout.video_landscape);
                            container = (RelativeLayout) findViewById(R.id.video_landscape_layout);

                            // Screen width in dp, then the embed height for a 640x480 frame. At
                            // 1080 px and 480 dpi, 1080/480*160 = 360 dp, and 480*360/640 = 270.
                            // So "{height}px" becomes "270px", while "{width}px" becomes "100%".
                            int screenDp = (int) ((float) displayMetrics.widthPixels / displayMetrics.densityDpi * 160f);
                            int videoHeight = 480;
                            int videoWidth = 640;
                            int videoDp = videoHeight * screenDp / videoWidth;

                            // The WebView is added only if it has no parent yet and the activity
                            // is created.
                            if (isCreated && webView.getParent() == null) {
                                container.addView(webView);
                            }
                            // create the web page
                            videoEmbedHtml = videoEmbedHtml.replace("{width}px", "100%");
                            videoEmbedHtml = videoEmbedHtml.replace("{height}px", Integer.toString(videoDp) + "px");

                            webView.loadDataWithBaseURL(videoUri.toString(), videoEmbedHtml, "text/html", "utf-8", null);
                            playbackStarted = true;
                        } catch (Exception e) {
                            log2.logException(e);
                        }

                    } else if ("h264".equals(videoProvider)) {
                        loadingDialog = new LoadingDialog2();
                        loadingDialog.show(this, "loading");

                        // .m3u8 playlists go to an outside viewer with type video/mp4, and this
                        // screen finishes.
                        if (videoUri != null && videoUri.toString().endsWith(".m3u8")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(videoUri, "video/mp4");
                            startActivity(intent);
                            finish();
                        }

                        try {
                            setContentView(R.layout.video_landscape);
                            container = (RelativeLayout) findViewById(R.id.video_landscape_layout);
                            container.setBackgroundColor(ContextCompat.getColor(this, R.color.true_black));
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(48, 80);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            // The up-press callback moves focus to the controls.
                            videoView = new VideoPlayerView(this, new VideoPlayerView.OnUpPressCallback() {
                                @Override
                                public void ignored() {
                                    mediaController.requestFocus();
                                }
                            });
                            container.addView(videoView, params);
                            videoView.setZOrderOnTop(true);
                            // This activity receives the view's completion, error, prepared and
                            // click events.
                            videoView.setOnCompletionListener(this);
                            videoView.setOnErrorListener(this);
                            videoView.setOnPreparedListener(this);
                            videoView.setOnClickListener(this);

                            // The controller is anchored to the video view and drives it;
                            // onPrepared enables it.
                            mediaController = new MediaController(this);
                            mediaController.setAnchorView(videoView);
                            mediaController.setMediaPlayer(videoView);
                            videoView.setMediaController(mediaController);

                            videoView.setVideoURI(videoUri);

                            // Audio focus is requested for music playback. The listener only logs
                            // changes, and focus is released in onCompletion and onPause.
                            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (am != null) {
                                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int focusChange) {
                                        Log.d("LISTENER", "====>>>> " + focusChange);
                                    }
                                };
                                am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            }
                            playbackStarted = true;
                        } catch (Exception e) {
                            log2.logException(e);
                        }
                    } else if (videoUri.getHost().contains("youtube.com")) {
                        // The video id is the first "v" query parameter; without one the screen
                        // closes.
                        String videoId = null;
                        String v = "v";
                        List<String> vids = videoUri.getQueryParameters(v);
                        if (vids != null && !vids.isEmpty()) {
                            videoId = vids.get(0);
                        }

                        if (videoId == null) {
                            finish();
                        } else {
                            try {
                                // getYouTubeStatus picks how to open the video. A value of 1 tries
                                // the YouTube app through the vnd.youtube scheme and falls back to
                                // the web address if no app handles it. A value of 2 starts
                                // YouTubePlayerActivity for a result with request code 101. Any
                                // other value opens the web address. playbackStarted stays false
                                // in every case, so onResume closes this screen on return.
                                switch (YouTubeHelper.getYouTubeStatus()) {
                                    default: {
                                        startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
                                        return;
                                    }
                                    case 1: {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId)));
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                            startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
                                        }
                                        return;
                                    }
                                    case 2: {

                                        Intent intent = new Intent(this, YouTubePlayerActivity.class);
                                        intent.putExtra("youtube_video_id", videoId);
                                        intent.putExtra("extra_section_id", sectionId);
                                        intent.putExtra("sid", sectionId);
                                        intent.putExtra("extra_current_item", currentItemId);
                                        YouTubeHelper.log.info("starting youtube player activity");
                                        startActivityForResult(intent, 101);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                log2.logException(e);
                            }
                        }
                    } else {
                        // Other providers open in an outside viewer; onResume then closes this
                        // screen on return.
                        startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
                    }
                }
            }
        }
    }

    /**
     * Keeps navigation inside the embed's WebView and hides the spinner when a page finishes.
     */
    final class VideoWebViewClient extends WebViewClient {

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads links in the same view instead of handing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning true tells the WebView that the host handles every key, so the WebView
            // does not act on keys itself.
            return true;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Chrome client whose media handlers report errors as handled and info as not handled;
     * completion does nothing.
     */
    static final class VideoChromeClient extends FLWebChromeClient
            implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            return true;
        }

        @Override
        public final boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public final void onCompletion(MediaPlayer mp) {
        }
    }

    @Override
    protected void onResume() {
        usageLog.info("VideoActivity onResume");
        super.onResume();
        // After the first resume, returning with no playback started means the video went to
        // another app, so the screen closes. Fullscreen is forced on every resume.
        if (!firstResume && !playbackStarted) {
            finish();
        }
        firstResume = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private int getScreenOrientation() {
        // Compares the display's sides: equal gives 3, narrower than tall gives 1, otherwise 2.
        // VideoPlayerView receives this value along with the size.
        Display getOrient = getWindowManager().getDefaultDisplay();
        if (getOrient.getWidth() == getOrient.getHeight()) {
            return 3;
        }
        if (getOrient.getWidth() < getOrient.getHeight()) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-lays out the content and the WebView, then resizes the video view for the new shape
        // using the last known size.
        super.onConfigurationChanged(newConfig);
        View contentView = getContentView();
        if (contentView != null) {
            contentView.requestLayout();
            contentView.invalidate();
        }

        if (webView != null) {
            webView.requestLayout();
            webView.invalidate();
        }

        if (videoView != null) {
            videoView.setVideoSize(videoWidth, videoHeight, getScreenOrientation());
        }
    }

    @Override
    protected void onPause() {
        usageLog.info("VideoActivity onPause");

        // Releases audio focus, then pauses a playing video and records usage through
        // observableOnIo.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }
        FlipboardManager.observableOnIo(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    recordUsage();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        usageLog.info("VideoActivity onPause");
        // Records usage before leaving; the guard stops a second submit from any later callback.
        recordUsage();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Hides the controls if shown, and replaces the embed page with an empty document before
        // destruction.
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }
        if (webView != null) {
            webView.loadData("", "text/html", "utf-8");
        }
        // Logs three durations in seconds: the view time including inactive time, the active time,
        // and the time since the last resume.
        float viewTimeSecs = (System.currentTimeMillis() - viewStartTime) / 1000f;
        usageLog.info("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", viewTimeSecs);
        usageLog.info("VideoActivity activeTime: %s seconds", activeTime / 1000d);
        usageLog.info("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - resumeTimestamp) / 1000d);
        if (fromSection) {
            // Closes the item tracking opened in onCreate, using the full time since onCreate.
            DetailActivity.trackItemClose(
                    currentItem, section, false, 1, 1,
                    System.currentTimeMillis() - viewStartTime, null);
        }
        isCreated = false;
        super.onDestroy();
    }

    /**
     * Makes recordUsage submit only once per playback; onPrepared resets it.
     */
    private boolean usageSubmitted = false;
    final void recordUsage() {
        if (!usageSubmitted) {
            usageSubmitted = true;
            timeSpent = System.currentTimeMillis() - playStartTime;
            // Works out the percent from the position when it is not already set. For example,
            // position 30000 ms of a 120000 ms video gives 30000*100/120000 = 25.
            if (playbackPercent == -1) {
                playbackPercent =
                        videoDuration == 0 ? 0 : videoView.getCurrentPosition() * 100 / videoDuration;
            }
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.url, articleUrl)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, playbackPercent)
                    .set(UsageEvent.CommonEventData.time_spent, timeSpent);
            // Item-specific usage fields are added only when an item is present.
            if (currentItem != null) {
                event.set(UsageEvent.CommonEventData.server_properties, currentItem.getAdditionalUsage())
                        .set(UsageEvent.CommonEventData.item_partner_id, currentItem.getPartnerID());
            }
            event.submit();
        }
    }

    @Override
    public final String getPageName() {
        return "item_video";
    }

}
