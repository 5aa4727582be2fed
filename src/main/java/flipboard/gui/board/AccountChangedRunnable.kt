package flipboard.gui.board

import flipboard.io.MessageBus
import flipboard.toolbox.events.DefaultSubscriber

/**
 * The user's account was created or updated while the profile page shows ([listener] heard it):
 * the favorites are fetched again, and the page follows the events that this posts. The update
 * already brought the user's magazines; fetching them here again would post another update, and
 * so on without end.
 */
class AccountChangedRunnable(private val listener: ProfilePageView.AccountChangeListener) : Runnable {
    override fun run() {
        MessageBus.refreshFavorites().subscribe(DefaultSubscriber())
    }
}
