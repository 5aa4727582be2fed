package flipboard.util;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Image bytes to upload, with their MIME type (for example "image/jpeg").
 */
public class UploadableImage {
    public final byte[] data;
    public final String mimeType;

    public UploadableImage(byte[] data, String mimeType) {
        this.data = data;
        this.mimeType = mimeType;
    }

    public RequestBody toRequestBody() {
        return RequestBody.create(MediaType.parse(mimeType), data);
    }
}
