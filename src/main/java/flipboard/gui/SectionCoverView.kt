package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * A section's cover on the profile (its latest item's picture and title), or, while the section
 * is empty, its zero state: an icon, a title and a subtitle that say what would be here.
 */
class SectionCoverView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val coverImage = FLMediaView(context)
    private val coverTitle = TextView(context)
    private val zeroIcon = ImageView(context)
    private val zeroTitle = TextView(context).apply { gravity = Gravity.CENTER }
    private val zeroSubtitle = TextView(context).apply { gravity = Gravity.CENTER }
    private val zeroState = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(zeroIcon)
        addView(zeroTitle)
        addView(zeroSubtitle)
    }

    init {
        addView(coverImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(coverTitle, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(zeroState, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setStates(true)
    }

    fun setZeroState(icon: Drawable?, title: String?, subtitle: String?) {
        zeroIcon.setImageDrawable(icon)
        zeroTitle.text = title
        zeroSubtitle.text = subtitle
        zeroSubtitle.visibility = if (subtitle == null) View.GONE else View.VISIBLE
    }

    /** Shows the item as the cover: its picture and title. */
    fun setCover(item: FeedItem?) {
        coverImage.clear()
        coverTitle.text = item?.title
        val image = item?.availableImage
        if (image != null) {
            ImageManager.with(context).image(image).loadInto(coverImage)
        }
    }

    /** Shows the zero state (empty) or the cover. */
    fun setStates(empty: Boolean) {
        zeroState.visibility = if (empty) View.VISIBLE else View.GONE
        coverImage.visibility = if (empty) View.GONE else View.VISIBLE
        coverTitle.visibility = coverImage.visibility
    }
}
