package flipboard.util;

import java.io.IOException;

import flipboard.io.NetworkManager;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request of a client made by {@link HttpClientFactory} in the network log before it
 * goes out.
 */
public final class NetworkInterceptor implements Interceptor {
    public static final NetworkInterceptor instance = new NetworkInterceptor();

    private NetworkInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        NetworkManager.instance.logWebRequest(request.url().toString());
        return chain.proceed(request);
    }
}
