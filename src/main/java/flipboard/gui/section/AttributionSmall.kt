package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** The small line under an item: who posted it, and on which service when it is not the section's. */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val text = TextView(context).apply { maxLines = 1 }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(text)
    }

    fun bindItem(section: Section, item: FeedItem) {
        val author = item.authorUsername
        val service = item.service?.takeIf { it != "flipboard" && it != section.tocSection.service }
        text.text = listOfNotNull(author, service).joinToString(" · ")
        visibility = if (author == null && service == null) GONE else VISIBLE
    }

    /** Whether the line names anyone (an author or another service). */
    fun hasContent(): Boolean = text.text.isNotEmpty()

    /** Light text over a full-bleed image, dark text otherwise. */
    fun setInverted(inverted: Boolean) {
        text.setTextColor(if (inverted) Color.WHITE else Color.DKGRAY)
    }
}
