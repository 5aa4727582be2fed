/*
 * Handles the mute row of the top-level overflow sheet by asking SocialHelper.muteDomain to
 * confirm. Its listeners log a show_less event with method mute_domain, succeeding on confirm and
 * failing on cancel, the same way MuteDomainAction does.
 */
package flipboard.gui.section

import android.view.View
import flipboard.gui.section.FeedItemMenu.Companion.logShowLessEvent
import flipboard.service.FlipboardManager
import flipboard.service.SectionManager
import flipboard.util.SocialHelper

class MuteSourceDomainAction(val menu: FeedItemMenu) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        SocialHelper.muteDomain(menu.activity, menu.feedItem,
                MenuSourceDomainMuteClickListener(this),
                MenuSourceDomainMuteCancelListener(this))
    }

    class MenuSourceDomainMuteClickListener(private val action: MuteSourceDomainAction)
        : View.OnClickListener {
        override fun onClick(v: View?) {
            action.menu.logShowLessEvent(true, "mute_domain")
            // Confirming also posts MUTED_ITEM for the menu's item on the user's event bus, which
            // the cancel listener does not.
            FlipboardManager.instance.user.eventBus
                    .post(SectionManager.ItemEvent(
                            SectionManager.ItemEventType.MUTED_ITEM,
                            action.menu.feedItem))
        }
    }

    class MenuSourceDomainMuteCancelListener(private val action: MuteSourceDomainAction) : View.OnClickListener {
        override fun onClick(v: View?) {
            action.menu.logShowLessEvent(false, "mute_domain")
        }
    }
}
