package flipboard.gui.board

import flipboard.io.MessageBus
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.DefaultSubscriber

/**
 * The user's Flipboard account was created or updated while the profile page shows
 * ([listener] heard it): the user's magazines and favorites are fetched again, and the page
 * follows the events that this posts.
 */
class AccountChangedRunnable(private val listener: ProfilePageView.AccountChangeListener) : Runnable {
    override fun run() {
        FlipboardManager.instance.user.fetchMagazines()
        MessageBus.refreshFavorites().subscribe(DefaultSubscriber())
    }
}
