package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * For image downloads: a page of text answered instead of an image (a Wi-Fi login page, an error
 * page sent with status 200) fails the download, so it is neither decoded nor kept as the image.
 */
class ImageInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val contentType = response.header("Content-Type")
        if (response.isSuccessful && contentType != null && contentType.startsWith("text/")) {
            response.close()
            throw IOException("not an image ($contentType): ${request.url()}")
        }
        return response
    }
}
