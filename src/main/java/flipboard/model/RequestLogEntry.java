package flipboard.model;

import okhttp3.HttpUrl;

/**
 * Tells the requests to the app's own API (the /v1/ paths) from other traffic, such as images.
 */
public class RequestLogEntry {
    private RequestLogEntry() {
    }

    public static boolean isFlipboardApiRequest(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null && parsed.encodedPath().startsWith("/v1/");
    }
}
