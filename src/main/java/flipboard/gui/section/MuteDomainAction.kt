/*
 * Handles the mute-domain row of the show-less sheet: invoking it asks SocialHelper.muteDomain to
 * confirm, and two listeners log the result as a show_less event with method mute_domain.
 */
package flipboard.gui.section

import android.view.View
import flipboard.gui.section.FeedItemMenu.Companion.logShowLessEvent
import flipboard.service.FlipboardManager
import flipboard.service.SectionManager
import flipboard.util.SocialHelper

class MuteDomainAction(val menu: FeedItemMenu) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        SocialHelper.muteDomain(menu.activity, menu.feedItem,
                MuteDomainClickListener(this),
                MuteDomainCancelListener(this))
    }

    class MuteDomainClickListener(val action: MuteDomainAction) : View.OnClickListener {
        override fun onClick(p0: View?) {
            action.menu.logShowLessEvent(true, "mute_domain")
            // Only a confirmation posts MUTED_ITEM for the item on the user's event bus;
            // cancelling just logs failure.
            FlipboardManager.instance.user.eventBus.post(SectionManager.ItemEvent(SectionManager.ItemEventType.MUTED_ITEM, action.menu.feedItem))
        }
    }

    class MuteDomainCancelListener(val action: MuteDomainAction) : View.OnClickListener {
        override fun onClick(p0: View?) {
            action.menu.logShowLessEvent(false, "mute_domain")
        }
    }
}
