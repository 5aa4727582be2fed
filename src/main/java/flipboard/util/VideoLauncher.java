package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Starts the video screens: an item's video in the video player (which hands YouTube links to the
 * YouTube player), and a video ad in the full-screen ad player.
 */
public class VideoLauncher {

    /**
     * The video player takes a link whose host names the provider ("youtube.com" or "h264" for a
     * plain video file) and whose "url" parameter holds the video's address.
     */
    public static void openVideo(Activity activity, Section section, FeedItem item, boolean fromSection) {
        String url = item.getSourceURL();
        if (url == null) {
            return;
        }
        String host = Uri.parse(url).getHost();
        String provider = host != null && (host.endsWith("youtube.com") || host.endsWith("youtu.be")) ? "youtube.com" : "h264";
        Intent intent = new Intent(activity, flipboard.activities.VideoActivity.class);
        intent.putExtra("uri", Uri.parse("flipboard-video://" + provider + "?url=" + Uri.encode(url)));
        intent.putExtra("fromSection", fromSection && section != null);
        intent.putExtra("extra_current_item", item.getId());
        intent.putExtra("article_url", url);
        if (section != null) {
            intent.putExtra("sid", section.getRemoteId());
        }
        intent.putExtra("flipboard_nav_from", "layout");
        activity.startActivity(intent);
    }

    /** Whether videos in the pages start playing by themselves (a setting, off unless the user turns it on). */
    public static boolean shouldAutoplayVideo() {
        return FlipboardManager.INSTANCE.getPreferences().getBoolean("pref_key_autoplay_video", false);
    }

    /** A video ad, full screen, portrait or landscape as the ad is shaped. */
    public static void startVideoAdActivity(Activity activity, String url, AdMetricValues metricValues, boolean portrait, Section section) {
        activity.startActivity(videoAdIntent(activity, url, metricValues, portrait, section));
    }

    /** An ad's video (its VideoInfo), full screen. */
    public static void startVideoAd(Context context, Ad.VideoInfo videoInfo, Section section) {
        Intent intent = videoAdIntent(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A video ad's inline video, continued full screen from seekPosition (-1 for the start), with the
     * progress steps already reported (trackedFlags); the callback hears how the player ended.
     */
    public static void startVideoAdWithAnimation(FlipboardActivity activity, FlipboardActivity.ResultCallback callback, View from, FeedItem item,
                                                 String url, AdMetricValues metricValues, boolean portrait, int seekPosition, boolean[] trackedFlags, Section section) {
        if (activity == null) {
            return;
        }
        Intent intent = videoAdIntent(activity, url, metricValues, portrait, section);
        if (item != null) {
            intent.putExtra("vast_feed_item_id", item.getId());
        }
        intent.putExtra("vast_seek_to", seekPosition);
        intent.putExtra("video_fired_imp", trackedFlags);
        activity.startForResult(intent, REQUEST_VIDEO_AD, callback);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    private static final int REQUEST_VIDEO_AD = 3;

    private static Intent videoAdIntent(Context context, String url, AdMetricValues metricValues, boolean portrait, Section section) {
        Intent intent = new Intent(context, flipboard.activities.VideoAdActivity.class);
        intent.putExtra("url", url);
        if (metricValues instanceof Parcelable) {
            intent.putExtra("impressionValues", (Parcelable) metricValues);
        }
        intent.putExtra("extra_is_portrait", portrait);
        if (section != null) {
            intent.putExtra("extra_section_id", section.getRemoteId());
        }
        return intent;
    }
}
