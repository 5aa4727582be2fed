package flipboard.io

import okhttp3.Interceptor
import okhttp3.Response

/**
 * First network interceptor: no request goes out while the network is unavailable (offline, or
 * on mobile data when the user turned it off).
 */
object ConnectionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!NetworkManager.isNetworkAvailable) {
            throw NetworkManager.NetworkUnavailableException()
        }
        return chain.proceed(chain.request())
    }
}
