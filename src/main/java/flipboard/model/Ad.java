package flipboard.model;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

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
    /** Sent to the ad server when the ad is shown, with the ad's own impression URLs. */
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public AdMetricValues metric_values;
    public List<CompanionAds> companion_ads;
    public List<Asset> assets;
    /** The ad's own click-tracking URLs, called on each tap besides the click value. */
    public List<String> click_tracking_urls;
    /** The buttons shown over the ad, when it has any. */
    public ButtonInfo button_info;
    /** The ad network's own native ad that this ad stands for; the ad server here sends none. */
    public transient DfpAd dfpAd;
    public VideoInfo video_info;

    /** The video an ad plays (full screen), its shape, and the URLs its playback reports to. */
    public static class VideoInfo extends BaseModel {
        public String url;
        public boolean vertical;
        /** The ad's link opens once the video has played to its end. */
        public boolean open_link;
        public AdMetricValues metric_values;
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /** A native ad of the ad network: a tap on one of its assets is reported to the network. */
    public interface DfpAd {
        void performClick(String assetId);
    }

    /** The buttons over an ad. */
    public static class ButtonInfo extends BaseModel {
        public List<Button> buttons;
    }

    /** A button over an ad: its label, what a tap opens (its video, or its click URL) and reports. */
    public static class Button extends BaseModel {
        public String text;
        public String click_url;
        public String click_value;
        public boolean video_supported;
    }

    /** An area of an asset (in the asset's pixels) that opens a URL or the ad's video when tapped. */
    public static class HotSpot extends BaseModel {
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public String click_value;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    /**
     * An image of the ad for one page shape (its url), with the hot spots on it; a bundled asset
     * has a drawable instead. It is shown centred, cropped to fill the view or, with allowLetterbox,
     * whole inside it.
     */
    public static class Asset extends Image {
        public String url;
        public List<HotSpot> hot_spots;
        public boolean allowLetterbox;
        public String dfp_asset_id;
        public transient Drawable drawable;

        public Asset() {
            super(null, null, null, null, null, null);
        }

        /** How much the asset is scaled to show in a view of the given size. */
        public float getScaleFactor(int width, int height) {
            if (!hasValidDimensions()) {
                return 1f;
            }
            float scaleX = width / (float) original_width;
            float scaleY = height / (float) original_height;
            return allowLetterbox ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        }

        /** Where a hot spot lies in a view of the given size that shows the asset at scaleFactor. */
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int width, int height) {
            float left = (width - original_width * scaleFactor) / 2f + hotSpot.x * scaleFactor;
            float top = (height - original_height * scaleFactor) / 2f + hotSpot.y * scaleFactor;
            return new RectF(left, top, left + hotSpot.width * scaleFactor, top + hotSpot.height * scaleFactor);
        }
    }

    public boolean isNative() {
        return "native".equals(ad_type);
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    /** The asset whose shape is nearest the page's (width/height), or null when the ad has none. */
    public Asset getBestAssetToDisplay(int width, int height, boolean allowCrop) {
        if (assets == null || assets.isEmpty() || width <= 0 || height <= 0) {
            return assets == null || assets.isEmpty() ? null : assets.get(0);
        }
        float pageRatio = width / (float) height;
        Asset best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Asset asset : assets) {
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
