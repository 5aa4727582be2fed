/*
 * Shares a section link: it takes the first string of the pair it receives as the link URL and
 * wraps it in a section-type FeedItem titled with the section's title.
 */
package flipboard.gui.section

import android.util.Pair
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.util.SocialHelper
import rx.functions.Action1

internal class SectionShareCallback<T>(private val activity: FlipboardActivity, private val sectionView: SectionView) : Action1<T> {
    override fun call(o: T) {
        // The cast assumes the emitted value is an android.util.Pair whose first element is a
        // String.
        val first = (o as Pair<*, *>).first as String
        val item = FeedItem()
        item.sourceURL = first
        item.type = FeedItem.TYPE_SECTION
        item.title = sectionView.section.getTitle()
        SocialHelper.shareItem(activity, item, sectionView.section, "layout")
    }
}
