package flipboard.io

import c.ac
import c.u

/**
 * First network interceptor: no request goes out while the network is unavailable (offline, or
 * on mobile data when the user turned it off).
 */
object ConnectionInterceptor : u {
    override fun a(chain: u.a_2): ac {
        if (!NetworkManager.isNetworkAvailable) {
            throw NetworkManager.NetworkUnavailableException()
        }
        return chain.a(chain.a())
    }
}
