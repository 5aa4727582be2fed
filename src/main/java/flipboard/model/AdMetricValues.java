package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The tracking URLs of an ad item, one per kind of interaction; AdMetrics calls the matching one
 * when the interaction happens.
 */
public class AdMetricValues extends BaseModel {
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

}
