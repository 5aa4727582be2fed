package flipboard.util

import c.x
import flipboard.io.NetworkManager

/**
 * HTTP client provider, to create one with common settings.
 */
object HttpClientFactory : () -> x {
    override fun invoke(): x {
        // Each call builds a new client from NetworkManager's and adds the cache, network and
        // HttpUtil interceptors.
        return NetworkManager.httpClient.a().apply {
            // A network interceptor, so that the cache sees the header it sets.
            b().add(CacheControlInterceptor())
            a(NetworkInterceptor.instance)
            a(HttpUtil.createInterceptor())
        }.c()
    }
}
