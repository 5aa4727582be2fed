package flipboard.model;

/** One rendition of a video ad, as its VAST document lists it: its address, type and size. */
public class MediaFile {
    public final String url;
    public final String type;
    private final int width;
    private final int height;

    public MediaFile(String url, String type, int width, int height) {
        this.url = url;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
