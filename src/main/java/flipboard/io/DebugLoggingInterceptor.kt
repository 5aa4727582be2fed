package flipboard.io

import c.ac
import c.u

/**
 * Logs each request and the status it got (also into the RequestLog), for builds that can report bugs.
 */
object DebugLoggingInterceptor : u {
    override fun a(chain: u.a_2): ac {
        val request = chain.a()
        val start = System.currentTimeMillis()
        val response = chain.a(request)
        NetworkManager.getLogger().log("%s -> %d", request.a().toString(), response.c_4)
        RequestLog.add(request.a().toString(), response.c_4, start, System.currentTimeMillis() - start)
        return response
    }
}
