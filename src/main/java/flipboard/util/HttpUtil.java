package flipboard.util;

import android.util.Pair;

import java.io.IOException;

import flipboard.app.AppInfo;
import flipboard.toolbox.ViewUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP helpers for clients made outside the Flap API.
 */
public final class HttpUtil {
    private HttpUtil() {
    }

    /**
     * An interceptor that sends the app's User-Agent (the system's, naming the app and its
     * version) with each request; without a system one the request keeps its own.
     */
    public static Interceptor createInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Pair<String, Boolean> userAgent = ViewUtil.getUserAgent(AppInfo.getApplication());
                if (userAgent.first != null) {
                    request = request.newBuilder().header("User-Agent", FlipboardUtils.buildUserAgent(userAgent.first)).build();
                }
                return chain.proceed(request);
            }
        };
    }
}
