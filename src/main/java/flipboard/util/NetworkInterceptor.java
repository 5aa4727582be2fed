package flipboard.util;

import java.io.IOException;

import flipboard.io.NetworkManager;

/**
 * Logs each request of a client made by {@link HttpClientFactory} in the network log before it
 * goes out.
 */
public final class NetworkInterceptor implements c.u {
    public static final NetworkInterceptor instance = new NetworkInterceptor();

    private NetworkInterceptor() {
    }

    @Override
    public c.ac a(c.u.a_2 chain) throws IOException {
        c.aa request = chain.a();
        NetworkManager.instance.logWebRequest(request.a().toString());
        return chain.a(request);
    }
}
