package flipboard.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.model.MediaFile;
import flipboard.model.Vast;

/**
 * Reads a video ad's VAST data: the video renditions (and picks the one to play), the URLs to call at
 * playback events and on a click, and where a click leads.
 */
public class VastUtil {

    /** The video renditions of the ad's first linear creative; none when it has none. */
    public static List<MediaFile> parse(Vast vast) {
        Vast.Linear linear = getLinear(vast);
        return linear != null && linear.mediaFiles != null ? linear.mediaFiles : Collections.<MediaFile>emptyList();
    }

    /** The largest MP4 rendition with a known size, or null when there is none. */
    public static MediaFile selectMediaFile(List<MediaFile> files) {
        MediaFile best = null;
        if (files == null) {
            return null;
        }
        for (MediaFile file : files) {
            if ("video/mp4".equals(file.type) && file.getWidth() > 0 && file.getHeight() > 0
                    && (best == null || file.getWidth() * file.getHeight() > best.getWidth() * best.getHeight())) {
                best = file;
            }
        }
        return best;
    }

    /** The playback events to report, with their URLs; null without VAST data. */
    public static List<Vast.Tracking> getTrackingEvents(Vast vast) {
        Vast.Linear linear = getLinear(vast);
        return linear != null ? linear.trackingEvents : null;
    }

    /** The URLs to call when the ad is clicked; null when there are none. */
    public static List<String> getClickTrackingUrls(Vast vast) {
        Vast.Linear linear = getLinear(vast);
        return linear != null && linear.videoClicks != null ? linear.videoClicks.clickTracking : null;
    }

    /** Where a click on the ad leads; null when it leads nowhere. */
    public static String getClickThroughUrl(Vast vast) {
        Vast.Linear linear = getLinear(vast);
        return linear != null && linear.videoClicks != null ? linear.videoClicks.clickThrough : null;
    }

    /** The URLs of the tracked events of that name. */
    public static List<String> getTrackingUrls(List<Vast.Tracking> events, String event) {
        List<String> urls = new ArrayList<>();
        if (events != null) {
            for (Vast.Tracking tracking : events) {
                if (event.equals(tracking.event) && tracking.url != null) {
                    urls.add(tracking.url);
                }
            }
        }
        return urls;
    }

    private static Vast.Linear getLinear(Vast vast) {
        if (vast == null || vast.ad == null || vast.ad.creatives == null) {
            return null;
        }
        for (Vast.Creative creative : vast.ad.creatives) {
            if (creative.linear != null) {
                return creative.linear;
            }
        }
        return null;
    }
}
