/*
 * Once the client id request succeeds, requests an API token with the wrapped callback; failures
 * go straight to that callback.
 */
package flipboard.service

import flipboard.util.Log2

class ApiClientIdCallback(val callback: FlapApi.Callback<Map<*, *>>?) : FlapApi.Callback<Map<*, *>> {
    override fun onSuccess(result: Map<*, *>) {
        Log2.log(Log2.LogLevel.DEBUG, "Got api client id")
        FlipboardManager.getInstance().requestApiToken(callback)
    }

    override fun onError(description: String) {
        callback?.onError(description)
    }
}
