package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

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
        Intent intent = new Intent().setClassName(activity, "flipboard.activities.VideoActivity");
        intent.putExtra("uri", Uri.parse("flipboard-video://" + provider + "?url=" + Uri.encode(url)));
        intent.putExtra("fromSection", fromSection && section != null);
        intent.putExtra("extra_current_item", item.getId());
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
        Intent intent = new Intent().setClassName(activity, "flipboard.activities.VideoAdActivity");
        intent.putExtra("url", url);
        if (metricValues instanceof Parcelable) {
            intent.putExtra("impressionValues", (Parcelable) metricValues);
        }
        intent.putExtra("extra_is_portrait", portrait);
        if (section != null) {
            intent.putExtra("extra_section_id", section.getRemoteId());
        }
        activity.startActivity(intent);
    }
}
