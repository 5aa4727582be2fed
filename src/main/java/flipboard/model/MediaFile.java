package flipboard.model;

/** One rendition of a video ad, as its VAST document lists it: its address, type and size. */
public class MediaFile {
    public final String uri;
    public final String type;
    private final int width;
    private final int height;

    public MediaFile(String uri, String type, int width, int height) {
        this.uri = uri;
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
