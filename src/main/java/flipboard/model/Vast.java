package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * A video ad's VAST data, as the feed item carries it: the ad's impression URLs and its creatives,
 * whose linear (video) part lists the renditions of the video, the URLs to call at each tracked
 * playback event, and where a click on the video leads.
 */
public class Vast extends BaseModel {
    public Ad ad;

    public static class Ad extends BaseModel {
        public List<String> impression;
        public List<Creative> creatives;
    }

    public static class Creative extends BaseModel {
        public Linear linear;
    }

    public static class Linear extends BaseModel {
        public List<MediaFile> mediaFiles;
        public List<Tracking> trackingEvents;
        public VideoClicks videoClicks;
    }

    /** A URL to call when the playback reaches the event ("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "fullscreen"). */
    public static class Tracking extends BaseModel {
        public String event;
        public String url;
    }

    public static class VideoClicks extends BaseModel {
        public String clickThrough;
        public List<String> clickTracking;
    }
}
