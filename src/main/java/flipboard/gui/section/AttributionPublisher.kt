package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** The publisher line of an item: the section it comes from, when that is not the section shown. */
class AttributionPublisher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    init {
        maxLines = 1
    }

    fun bindPublisher(section: Section, item: FeedItem) {
        val publisher = item.section?.title?.takeIf { it != section.tocSection.title }
        text = publisher
        visibility = if (publisher.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setInverted(inverted: Boolean) {
        setTextColor(if (inverted) Color.WHITE else Color.DKGRAY)
    }
}
