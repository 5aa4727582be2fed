/*
 * Applies a login's user info to the current user and reports the outcome to one observable, also
 * broadcasting an account update on success.
 */
package flipboard.service

import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.UserInfo
import flipboard.toolbox.DataObservable
import flipboard.util.Log2

class UserInfoCallback(private val observable: DataObservable<FlipboardManager, FlipboardManager.ResultStatus, String?>) : FlapApi.LoginCallback() {
    override fun onSuccess(userInfo: UserInfo) {
        FlipboardManager.getInstance().user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)

        FlipboardManager.getInstance().user.updateMagazines(userInfo.magazines)

        // The caller's observable is told before the app-wide account observers.
        observable.onChanged(FlipboardManager.getInstance(), FlipboardManager.ResultStatus.SUCCEEDED, null)
        FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.getInstance().user)
    }

    override fun onFailure(errorCode: Int, type: Int, message: String) {
        var message = message
        // Logged before the offline override below, so the log keeps the server's own code and
        // message.
        Log2.getLogger().warn("failure [%s]: %s", errorCode, message)
        var errorCode = errorCode

        // Offline, the message becomes the localized no-network text and the code is forced to 0,
        // so for example a 500 with no network is reported as FAILED_WITH_MESSAGE.
        if (!NetworkManager.isNetworkAvailable) {
            message = FlipboardManager.appContext.resources.getString(R.string.network_not_available)
            errorCode = 0
        }

        if (errorCode == 0) {
            observable.onChanged(FlipboardManager.getInstance(), FlipboardManager.ResultStatus.FAILED_WITH_MESSAGE, message)
            return
        }

        observable.onChanged(FlipboardManager.getInstance(), FlipboardManager.ResultStatus.FAILED, message)
    }
}
