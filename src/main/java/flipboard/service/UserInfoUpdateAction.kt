/*
 * Applies fetched user info to the current user's services and magazines, then tells account
 * observers the account changed; unlike UserInfoCallback it reports no status.
 */
package flipboard.service

import flipboard.model.UserInfo
import rx.functions.Action1

internal object UserInfoUpdateAction : Action1<UserInfo> {
    override fun call(userInfo: UserInfo) {
        FlipboardManager.getInstance().user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)

        FlipboardManager.getInstance().user.updateMagazines(userInfo.magazines)

        FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.getInstance().user)
    }
}
