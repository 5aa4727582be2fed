/*
 * Handles the like row of the overflow menu: invoking it, whatever its argument, likes the item
 * through SocialHelper.likeOnFlipboard with the menu's context.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.util.SocialHelper

class AddToMagazineAction(
        private val item: FeedItem,
        private val menu: FeedItemMenu
) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) =
            SocialHelper.likeOnFlipboard(
                    menu.activity, menu.section, menu.feedItem, item, menu.navFrom)

}
