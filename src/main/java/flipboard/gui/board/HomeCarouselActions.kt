package flipboard.gui.board

import android.content.Context
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.io.MessageBus
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.User
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationHelper

/** The user's sections changed: the favorites are loaded again, and the carousel shows them (MessageBus.favoritesUpdatesFlow). */
fun HomeCarouselAdapter.onUserUpdated(user: User) {
    ObservableUtil.subscribeOnIo(MessageBus.refreshFavorites()).subscribe(DefaultSubscriber())
}

/** Loads the section's items, unless it holds some already and needs no refresh (Section.needsRefresh). */
internal fun Section.prefetch() {
    if (items.isEmpty() || needsRefresh) {
        SectionUpdater.refreshSection(this, true)
    }
}

/** The find-your-passion page came into view. */
internal fun trackBoardCreationPageShown() {
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.find_your_passion)
            .set(UsageEvent.CommonEventData.nav_from, "home_carousel")
            .submit()
}

/** A board could not be made from the topic: the sources for it are offered instead, as a search for its title. */
internal fun openServiceList(activity: FlipboardActivity, title: String?) {
    NavigationHelper.openSearch(activity, title)
}

/** Opens the sign-in screen from the profile page. */
internal fun loginAction(context: Context) {
    AccountLoginActivity.start(context, true, "profile")
}
