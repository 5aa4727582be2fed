package flipboard.model;

import android.graphics.PointF;

import flipboard.json.BaseModel;

/**
 * An image in up to four sizes, as the server describes it. original_width and original_height
 * are the size of the source image (0 when unknown). focus is the point of interest, in fractions
 * of the width and height, that crops keep in view. isStill marks a still frame of an animation.
 */
public class Image extends BaseModel {
    /** Nominal widths of the four sizes, smallest first. */
    private static final int[] SIZES = {240, 500, 1000, 2000};

    public String smallURL;
    public String mediumURL;
    public String largeURL;
    public String xlargeURL;
    /** For the poster image of a video: the video's address. */
    public String videoURL;
    public int original_width;
    public int original_height;
    public PointF focus;
    public boolean isStill;

    public Image(String smallURL, String mediumURL, String largeURL, String xlargeURL, PointF focus, Boolean isStill) {
        this.smallURL = smallURL;
        this.mediumURL = mediumURL;
        this.largeURL = largeURL;
        this.xlargeURL = xlargeURL;
        this.focus = focus;
        this.isStill = isStill != null && isStill;
    }

    public int getOriginal_width() {
        return original_width;
    }

    public int getOriginal_height() {
        return original_height;
    }

    /** What the server says the image is: "graphic" for a logo, chart or drawing rather than a photo. */
    public java.util.List<String> features;
    /** The image's main colours, most prominent first, as the server gives them. */
    private int[] dominantColors;
    /** An image drawn locally rather than loaded from a URL. */
    public transient android.graphics.drawable.Drawable drawable;

    public int[] getDominantColors() {
        return dominantColors != null ? dominantColors : new int[0];
    }

    public boolean isGraphic() {
        return features != null && features.contains("graphic");
    }

    /** The server asks for the whole image to show, never cropped ("nocrop" among its features). */
    public boolean noCrop() {
        return features != null && features.contains("nocrop");
    }

    /** Width over height; 1 while the size is not known. */
    public float aspectRatio() {
        return hasValidDimensions() ? (float) original_width / original_height : 1f;
    }

    /** Whether the image's size is known (both dimensions above zero). */

    public boolean hasValidDimensions() {
        return original_width > 0 && original_height > 0;
    }

    private String[] urls() {
        return new String[]{smallURL, mediumURL, largeURL, xlargeURL};
    }

    /**
     * The URL to show by default: the medium size, else the nearest size that exists.
     */
    public String getImage() {
        return mediumURL != null ? mediumURL : largeURL != null ? largeURL : xlargeURL != null ? xlargeURL : smallURL;
    }

    /** The smallest size there is. */
    public String getSmallestUrl() {
        for (String url : urls()) {
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    /** Whether the image has a URL to load at all. */
    public boolean hasValidUrl() {
        return getLargestAvailableUrl() != null;
    }

    public String getLargestAvailableUrl() {
        String[] urls = urls();
        for (int i = urls.length - 1; i >= 0; i--) {
            if (urls[i] != null) {
                return urls[i];
            }
        }
        return null;
    }

    /**
     * The smallest size that covers the larger of the two dimensions, or the largest there is when
     * none does.
     */
    public String getBestFitUrl(int width, int height) {
        int needed = Math.max(width, height);
        String[] urls = urls();
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null && SIZES[i] >= needed) {
                return urls[i];
            }
        }
        return getLargestAvailableUrl();
    }
}
