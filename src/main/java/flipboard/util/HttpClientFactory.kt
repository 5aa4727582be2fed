package flipboard.util

import flipboard.io.NetworkManager
import okhttp3.OkHttpClient

/**
 * HTTP client provider, to create one with common settings.
 */
object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        // Each call builds a new client from NetworkManager's and adds the cache, network and
        // HttpUtil interceptors.
        return NetworkManager.httpClient.newBuilder().apply {
            // A network interceptor, so that the cache sees the header it sets.
            networkInterceptors().add(CacheControlInterceptor())
            addInterceptor(NetworkInterceptor.instance)
            addInterceptor(HttpUtil.createInterceptor())
        }.build()
    }
}
