package flipboard.io

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and the status it got (also into the RequestLog), for builds that can report bugs.
 */
object DebugLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        val response = chain.proceed(request)
        NetworkManager.getLogger().log("%s -> %d", request.url().toString(), response.code())
        RequestLog.add(request.url().toString(), response.code(), start, System.currentTimeMillis() - start)
        return response
    }
}
