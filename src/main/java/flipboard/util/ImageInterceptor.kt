package flipboard.util

import c.ac
import c.u
import java.io.IOException

/**
 * For image downloads: a page of text answered instead of an image (a Wi-Fi login page, an error
 * page sent with status 200) fails the download, so it is neither decoded nor kept as the image.
 */
class ImageInterceptor : u {
    override fun a(chain: u.a_2): ac {
        val request = chain.a()
        val response = chain.a(request)
        val contentType = response.a("Content-Type")
        if (response.c() && contentType != null && contentType.startsWith("text/")) {
            response.close()
            throw IOException("not an image ($contentType): ${request.a()}")
        }
        return response
    }
}
