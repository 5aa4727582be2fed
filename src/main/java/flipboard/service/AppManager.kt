package flipboard.service

import android.content.SharedPreferences
import callback.ResultCallback
import flipboard.model.ConfigService

/**
 * What sections and helpers need from the app, reached through [FlipboardManager]: the current
 * user, the configured services, preferences, threads and server calls.
 */
object AppManager {
    fun currentUser(): User = FlipboardManager.instance.user

    fun findConfigService(serviceId: String?): ConfigService? = ConfigServiceRegistry.getServicesById()[serviceId]

    fun sharedPreferences(): SharedPreferences = FlipboardManager.preferences

    fun runInBackground(work: () -> Unit) = FlipboardManager.observableOnIo(Runnable(work))

    fun postDelayed(delayMillis: Long, work: () -> Unit) = FlipboardManager.postDelayed2(delayMillis, Runnable(work))

    fun postOnMainThread(runnable: Runnable) = FlipboardManager.postToMainThread(runnable)

    /** Asks the server to take the user off the magazine's contributors. */
    fun removeMagazineContributor(magazineTarget: String, userid: String, callback: ResultCallback<Map<String, Any>>) {
        FlipboardManager.instance.removeContributor(magazineTarget, userid, object : FlapApi.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = callback.onSuccess(result)

            override fun onError(errorMessage: String) = callback.onFailure(errorMessage)
        })
    }
}
