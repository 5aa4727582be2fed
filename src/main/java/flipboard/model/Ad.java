package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * An ad from the ad server (Flint), carried by the feed item that shows it.
 */
public class Ad extends BaseModel {
    public int ad_id;
    /** "native" for an ad shown as a feed item among the others; a full-page ad otherwise. */
    public String ad_type;
    public FeedItem item;
    /** The page a full-page ad goes on, once placed. */
    public int page;
    public int min_pages_before_shown;
    public int min_items_before_shown;
    public boolean deeplink_clicks;
    /** Sent to the ad server when the ad is tapped. */
    public String click_value;
    public AdMetricValues metric_values;
    public List<CompanionAds> companion_ads;
    public List<Image> assets;

    public boolean isNative() {
        return "native".equals(ad_type);
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    /** The asset whose shape is nearest the page's (width/height), or null when the ad has none. */
    public Image getBestAssetToDisplay(int width, int height, boolean allowCrop) {
        if (assets == null || assets.isEmpty() || width <= 0 || height <= 0) {
            return assets == null || assets.isEmpty() ? null : assets.get(0);
        }
        float pageRatio = width / (float) height;
        Image best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Image asset : assets) {
            if (!asset.hasValidDimensions()) {
                continue;
            }
            float distance = Math.abs(asset.getOriginal_width() / (float) asset.getOriginal_height() - pageRatio);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = asset;
            }
        }
        return best != null ? best : assets.get(0);
    }
}
