package flipboard.gui.section

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * The footer under a page's items: the page's byline (the distinct authors of its items).
 * Items shown full bleed carry their own attribution, so a full-bleed page shows none.
 */
class SectionFooterView(context: Context) : FrameLayout(context) {

    private val sources = TextView(context).apply { gravity = Gravity.START or Gravity.BOTTOM }
    private var portrait = true

    init {
        addView(sources, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun bind(template: SectionPageTemplate, items: List<FeedItem>, holders: List<SectionItemView>, fullBleed: Boolean) {
        val names = items.mapNotNull { it.authorUsername }.distinct()
        sources.text = names.joinToString(" · ")
        visibility = if (fullBleed || names.isEmpty() || holders.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setSubViewsOrientation(portrait: Boolean) {
        this.portrait = portrait
        sources.maxLines = if (portrait) 2 else 1
    }
}
