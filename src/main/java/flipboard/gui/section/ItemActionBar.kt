package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The actions row under an item on a page. Action 0 is the flip button (flip the item into a
 * magazine); the page sets what it does.
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val flipButton = ImageView(context).apply {
        setImageResource(R.drawable.social_flip)
        contentDescription = context.getString(R.string.flip_button)
    }
    private var item: FeedItem? = null

    init {
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(flipButton)
    }

    fun setItem(section: Section, item: FeedItem) {
        this.item = item
        flipButton.tag = item
    }

    /** The button of an action, or null for an action the bar does not offer. */
    fun getActionButton(actionId: Int): View? = if (actionId == 0) flipButton else null

    fun setInverted(inverted: Boolean) {
        if (inverted) flipButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) else flipButton.clearColorFilter()
    }
}
