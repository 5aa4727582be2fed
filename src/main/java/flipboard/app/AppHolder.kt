package flipboard.app

import android.app.Application
import java.util.Collections
import java.util.WeakHashMap

/**
 * Holds the application for the image and network helpers, and keeps track of the image
 * requests they start. Requests are held weakly, so one drops out once nothing uses it any more.
 */
object AppHolder {
    private val requests: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    @JvmStatic
    fun application(): Application = AppInfo.app

    @JvmStatic
    fun trackRequest(request: Any) {
        requests.add(request)
    }
}
