package flipboard.model;

import android.os.Parcel;
import android.os.Parcelable;

import flipboard.json.BaseModel;
import flipboard.json.JsonParser;

/**
 * The tracking URLs of an ad item, one per kind of interaction; AdMetrics calls the matching one
 * when the interaction happens. The video ad screen gets them as an intent extra (as their JSON).
 */
public class AdMetricValues extends BaseModel implements Parcelable {
    public String share;
    public String like;
    public String follow;
    public String unfollow;
    /** Called when the ad's page is shown, when it has been seen long enough, and when its video is opened. */
    public String display;
    public String viewed;
    public String tap_to_expand;
    /** Called when the item is commented on, and when it is flipped into a magazine. */
    public String comment;
    public String flip;
    /** For a video ad: how often its video looped while in view, and how long it was watched. */
    public String loops;
    public String playback_duration;
    /** Sent when a paused video ad plays on, is paused, is muted, and when its full-screen player is closed. */
    public String resume;
    public String pause;
    public String mute;
    public String collapse;
    /** For a video ad: called once each when its video starts and reaches a quarter, half, three quarters and its end. */
    public String playback_start;
    public String playback_first_quartile;
    public String playback_midpoint;
    public String playback_third_quartile;
    public String playback_complete;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonParser.toJson(this));
    }

    public static final Creator<AdMetricValues> CREATOR = new Creator<AdMetricValues>() {
        @Override
        public AdMetricValues createFromParcel(Parcel source) {
            return JsonParser.parse(source.readString(), AdMetricValues.class);
        }

        @Override
        public AdMetricValues[] newArray(int size) {
            return new AdMetricValues[size];
        }
    };
}
