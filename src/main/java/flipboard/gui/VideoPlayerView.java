package flipboard.gui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * A full-screen video view: it sizes itself to the video's shape within the screen, and hands the
 * up key to the screen (which moves the focus to its controls).
 */
public class VideoPlayerView extends VideoView {

    /** Told when the up key is pressed on the video. */
    public interface OnUpPressCallback {
        void ignored();
    }

    private final OnUpPressCallback upPressCallback;
    private Runnable onPlay;
    private Runnable onPause;
    private long playStartTime;
    private long watchedTime;

    public VideoPlayerView(Context context, OnUpPressCallback upPressCallback) {
        super(context);
        this.upPressCallback = upPressCallback;
    }

    /** A player that runs onPlay when it starts playing and onPause when it pauses. */
    public VideoPlayerView(Context context, Runnable onPlay, Runnable onPause) {
        this(context, (OnUpPressCallback) null);
        this.onPlay = onPlay;
        this.onPause = onPause;
    }

    @Override
    public void start() {
        super.start();
        if (playStartTime == 0) {
            playStartTime = System.currentTimeMillis();
        }
        if (onPlay != null) {
            onPlay.run();
        }
    }

    @Override
    public void pause() {
        super.pause();
        stopWatching();
        if (onPause != null) {
            onPause.run();
        }
    }

    private void stopWatching() {
        if (playStartTime > 0) {
            watchedTime += System.currentTimeMillis() - playStartTime;
            playStartTime = 0;
        }
    }

    /** The time the video played, in ms, its pauses left out. */
    public long getTotalWatchedTime() {
        return watchedTime + (playStartTime > 0 ? System.currentTimeMillis() - playStartTime : 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && upPressCallback != null) {
            upPressCallback.ignored();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fits a video of width x height into the screen, keeping its shape, centred.
     * orientation: 1 portrait, 2 landscape, 3 square (as the screens compute it).
     */
    public void setVideoSize(int width, int height, int orientation) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int viewWidth = screenWidth;
        int viewHeight = (int) ((long) screenWidth * height / width);
        if (viewHeight > screenHeight) {
            viewHeight = screenHeight;
            viewWidth = (int) ((long) screenHeight * width / height);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        }
        params.width = viewWidth;
        params.height = viewHeight;
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        setLayoutParams(params);
        getHolder().setFixedSize(width, height);
    }
}
