/*
 * Wraps an optional callback for a token request: on success it stores the access and refresh
 * tokens from the result map, then hands the same map on; errors are logged and forwarded.
 */
package flipboard.service

import flipboard.toolbox.MathUtil

class AccessTokenCallback(val callback: FlapApi.Callback<Map<*, *>>?) : FlapApi.Callback<Map<*, *>> {
    override fun onSuccess(result: Map<*, *>) {
        val accessToken = MathUtil.getMapValue<String>(result, "access_token")
        FlipboardManager.setAccessToken(accessToken)

        val refreshToken = MathUtil.getMapValue<String>(result, "refresh_token")
        FlipboardManager.setRefreshToken(refreshToken)

        FlipboardManager.getInstance().clearUserTokens()

        callback?.onSuccess(result)
    }

    override fun onError(description: String) {
        FlipboardManager.getLog().error("failure when requesting api token %s", description)
        callback?.onError(description)
    }
}
