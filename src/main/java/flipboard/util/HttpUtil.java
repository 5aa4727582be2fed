package flipboard.util;

import android.util.Pair;

import java.io.IOException;

import flipboard.app.AppInfo;
import flipboard.toolbox.ViewUtil;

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
    public static c.u createInterceptor() {
        return new c.u() {
            @Override
            public c.ac a(c.u.a_2 chain) throws IOException {
                c.aa request = chain.a();
                Pair<String, Boolean> userAgent = ViewUtil.getUserAgent(AppInfo.getApplication());
                if (userAgent.first != null) {
                    request = request.d().a("User-Agent", FlipboardUtils.buildUserAgent(userAgent.first)).a();
                }
                return chain.a(request);
            }
        };
    }
}
