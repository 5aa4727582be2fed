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

    /**
     * The line that leads the bar up to its buttons, setting it apart from the item's text like a
     * comment box; an item view hides it when the text leaves no room.
     */
    val commentBoxDecorationView: View = View(context).apply {
        setBackgroundResource(R.color.separator)
    }

    init {
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(commentBoxDecorationView, LayoutParams(0, resources.displayMetrics.density.toInt().coerceAtLeast(1), 1f))
        addView(flipButton)
    }

    fun setItem(section: Section, item: FeedItem) {
        this.item = item
        flipButton.tag = item
    }

    /** The button of an action, or null for an action the bar does not offer. */
    fun getActionButton(actionId: Int): View? = if (actionId == 0) flipButton else null

    /** [getActionButton], under the name the status tile calls. */
    fun getActionView(actionId: Int): View? = getActionButton(actionId)

    fun setShowCommentBoxDecoration(show: Boolean) {
        commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setInverted(inverted: Boolean) {
        if (inverted) flipButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) else flipButton.clearColorFilter()
    }
}
