package flipboard.util;

import android.util.Pair;

import flipboard.io.NetworkManager;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * Fetches a URL at once, on the calling thread (not the main one): its bytes and content type, or
 * an exception for a failed request. See {@link HttpDownloader}.
 */
public final class DownloadHelper {
    private DownloadHelper() {
    }

    /** Through the app's client. */
    public static Pair<byte[], MediaType> download(String url) {
        return downloadWithClient(url, NetworkManager.INSTANCE.getHttpClient());
    }

    public static Pair<byte[], MediaType> downloadWithClient(String url, OkHttpClient client) {
        Pair<byte[], String> result = HttpDownloader.INSTANCE.downloadBytes(url, client).toBlocking().single();
        return new Pair<>(result.first, MediaType.parse(result.second));
    }
}
