package flipboard.util

import android.util.Pair
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import rx.Observable
import java.io.IOException

/**
 * Downloads through a given client (and its cache). The observables run their request when
 * subscribed to, on the subscribing thread.
 */
object HttpDownloader {

    /**
     * The URL and its content type when the client's cache holds a response for it, else null.
     * Nothing is fetched.
     */
    fun findCached(url: String, client: OkHttpClient): Pair<String, String>? {
        val request = Request.Builder().url(url).cacheControl(CacheControl.FORCE_CACHE).build()
        client.newCall(request).execute().use { response ->
            return if (response.isSuccessful) Pair(url, response.header("Content-Type") ?: "") else null
        }
    }

    /** The body of the response; a response outside 200..299 is an error. */
    fun download(url: String, client: OkHttpClient): Observable<ResponseBody> = Observable.fromCallable {
        val response: Response = client.newCall(Request.Builder().url(url).build()).execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            response.close()
            throw IOException("${response.code()} ${response.message()}: $url")
        }
        body
    }

    /** The bytes of the response with their content type ("" when the server names none). */
    fun downloadBytes(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> =
        download(url, client).map { body -> body.use { Pair(it.bytes(), it.contentType()?.toString() ?: "") } }
}
