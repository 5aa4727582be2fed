package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The tracking URLs of an ad item, one per kind of interaction; AdMetrics calls the matching one
 * when the interaction happens.
 */
public class AdMetricValues extends BaseModel {
    public String share;
    public String like;
}
