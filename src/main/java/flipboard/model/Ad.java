package flipboard.model;

import flipboard.json.BaseModel;

/**
 * An ad from the ad server (Flint), carried by the feed item that shows it.
 */
public class Ad extends BaseModel {
}
