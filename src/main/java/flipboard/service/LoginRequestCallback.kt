package flipboard.service

import flipboard.app.R
import flipboard.io.MessageBus
import flipboard.io.NetworkManager
import flipboard.model.UserInfo
import flipboard.toolbox.DataObservable
import flipboard.toolbox.events.DefaultSubscriber

class LoginRequestCallback
/**
 * Callback for a Flipboard login request
 * @param listener An observable that will be notified of events
 */
(private val listener: DataObservable<FlipboardManager, FlipboardManager.LoginStatus, String?>) : FlapApi.LoginCallback() {

    inner class SyncStatusListener : DataObservable<Any?, Any?, Any?> {
        // Reports a successful login to the listener once the sync has finished,
        // whether it succeeded or failed.
        override fun onChanged(obj: Any?, observed: Any?, data: Any?) {
            val event = observed as SectionManager.AccountEvent
            // Other account events are ignored, so the listener hears nothing until a sync ends.
            // It then gets SUCCEEDED even if the sync failed.
            if (event == SectionManager.AccountEvent.SYNC_FAILED || event == SectionManager.AccountEvent.SYNC_SUCCEEDED) {
                // Only the sync that follows the login reports it: the user's later syncs are not logins.
                (obj as SectionManager).removeObserver(this)
                listener.onChanged(FlipboardManager.instance, FlipboardManager.LoginStatus.SUCCEEDED, null)
                FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
            }
        }
    }

    // Builds the new user's SectionManager from the login response before switching to it.
    override fun onSuccess(ui: UserInfo) {
        val userId = ui.userid.toString()
        val sections = User(userId)
        sections.updateServices(ui.myServices, ui.myReadLaterServices)
        sections.updateMagazines(ui.magazines)
        // The listener is told SUCCEEDED only once this observer sees the sync finish. It is added
        // before the switch, which starts the sync, so that a quick sync is not missed.
        sections.addObserver(SyncStatusListener())
        FlipboardManager.instance.switchUser(sections)
        FlipboardManager.instance.user.fetchMagazines()
        MessageBus.refreshFavorites().subscribe(DefaultSubscriber())
    }

    // Maintenance is reported as a failure carrying the under-construction text.
    override fun onMaintenance() {
        listener.onChanged(FlipboardManager.instance, FlipboardManager.LoginStatus.FAILED, FlipboardManager.instance.appContext.resources.getString(R.string.under_construction_msg))
    }

    override fun onFailure(code: Int, apiCode: Int, message: String) {
        var errorMessage = message
        // Codes 1102 and 1107 keep the server message only when apiCode is 3111; with any other
        // apiCode they get the generic unauthorized text. All other codes get a retry or offline
        // message, chosen by network availability.
        if (code != 1102 && code != 1107) {
            if (NetworkManager.isNetworkAvailable) {
                errorMessage = FlipboardManager.instance.appContext.resources
                        .getString(R.string.please_try_again_later)
            } else {
                errorMessage = FlipboardManager.instance.appContext.resources
                        .getString(R.string.fl_account_login_failed_offline_message)
            }
        } else if (apiCode != 3111) {
            errorMessage = FlipboardManager.instance.appContext.resources
                    .getString(R.string.generic_unauthorized_err_msg)
        }

        listener.onChanged(FlipboardManager.instance, FlipboardManager.LoginStatus.FAILED, errorMessage)
    }
}
