/*
 * Forwards requests from the video controls to the ad activity's player and records resume, pause
 * and mute metrics. It holds the activity and reads its package-visible fields videoPlayer,
 * metricValues, ad and vast directly, so every call depends on playVideo having created the player
 * first.
 */
package flipboard.activities;

import flipboard.gui.board.VideoAdMetrics;
import flipboard.service.AdMetrics;
import flipboard.ads.VastUtil;
import flipboard.video.VideoControlsView;

final class VideoControlsCallbacks implements VideoControlsView.VideoControlsListener {
    final VideoAdActivity activity;

    VideoControlsCallbacks(VideoAdActivity acvty) {
        activity = acvty;
    }

    @Override
    public final void onResumePlayback() {
        activity.videoPlayer.start();
        // The resume metric is skipped when the activity has no metric values.
        if (activity.metricValues != null) {
            AdMetrics.track(activity.metricValues.resume, activity.ad, true);
        }
    }

    @Override
    public final void onPausePlayback() {
        activity.videoPlayer.pause();
        // Pause tracking also receives the VAST tracking events, so VAST ads can report the pause.
        VideoAdMetrics.trackPause(activity.metricValues, activity.ad, VastUtil.getTrackingEvents(activity.vast));

    }

    @Override
    public final void onMute() {
        // Only records the mute metric; this callback changes no volume itself.
        VideoAdMetrics.trackMute(activity.metricValues, activity.ad);
    }

    @Override
    public final void seekTo(int seekPosition) {
        activity.videoPlayer.seekTo(seekPosition);
    }

    @Override
    public final int getDuration() {
        return activity.videoPlayer.getDuration();
    }

    @Override
    public final int getCurrentPosition() {
        return activity.videoPlayer.getCurrentPosition();
    }

    @Override
    public final boolean isPlaying() {
        return activity.videoPlayer.isPlaying();
    }

    @Override
    public final int getBufferPercentage() {
        return activity.videoPlayer.getBufferPercentage();
    }

}
