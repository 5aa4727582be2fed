package flipboard.gui.section

import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.util.ActionSheet

/**
 * A tap on a topic row's select label of the "show less" and off-topic sheets: picks the topic, or
 * drops it when it was picked, in the set that the sheet's Done listener reads; a picked row is
 * marked selected and its labels turn the brand colour.
 */
class TopicDisinterestClickListener<T>(
        private val row: View,
        private val title: FLTextView,
        private val select: FLTextView,
        private val topic: T,
        private val sheet: ActionSheet,
        private val menu: FeedItemMenu,
        private val selected: MutableSet<T>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val picked = if (topic in selected) !selected.remove(topic) else selected.add(topic)
        row.isSelected = picked
        select.isSelected = picked
        val color = ContextCompat.getColor(menu.activity, if (picked) R.color.brand_red else R.color.text_black)
        title.setTextColor(color)
        select.setTextColor(color)
    }
}
