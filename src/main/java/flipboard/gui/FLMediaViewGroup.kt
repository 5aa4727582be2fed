package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import flipboard.model.Image
import flipboard.util.ImageManager

/**
 * The pictures of an item on a page: one picture filling the view, or up to four of a gallery
 * side by side. A foreground (a darkening for text over the picture) may be drawn over them.
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val row = LinearLayout(context)

    init {
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImages(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) {
        row.removeAllViews()
        for (image in images.take(4)) {
            val mediaView = FLMediaView(context)
            mediaView.setOnClickListener(clickListener)
            mediaView.setOnLongClickListener(longClickListener)
            row.addView(mediaView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            ImageManager.with(context).image(image).loadInto(mediaView)
        }
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }
}
