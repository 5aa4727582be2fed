/*
 * Builds the tile in code as a FrameLayout whose children are stacked in the order they are added:
 * the cover picture first, then the icon row at top-start, the options button at top-end and the
 * text column along the bottom. The child views are public so callers can fill them. Only the
 * private icon and the options button get a drawable here.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/**
 * A magazine or board as a tile of the profile's magazine grid: its cover picture, the title and
 * a byline over it, a private and a type icon, and the options button
 * (R.id.magazine_tile_options).
 */
class MagazineTileView(context: Context) : FrameLayout(context) {

    val backgroundImageView = FLMediaView(context)
    val privateIconView = ImageView(context).apply { setImageResource(R.drawable.ic_private_small) }
    /**
     * No image is set here; whoever fills the tile picks the type icon.
     */
    val typeIconView = ImageView(context)
    val titleTextView = TextView(context).apply { setTextColor(Color.WHITE) }
    val subtitleTextView = TextView(context).apply { setTextColor(Color.WHITE) }
    val optionsIconView = ImageView(context).apply {
        // The fixed id lets the options button be found among the tile's views.
        id = R.id.magazine_tile_options
        setImageResource(R.drawable.ic_more_small)
    }

    init {
        // The cover's height in pixels: 160 dp times the screen density, truncated; at density 2
        // that is 320 px. Its width follows the tile.
        val square = (resources.displayMetrics.density * 160).toInt()
        addView(backgroundImageView, LayoutParams(LayoutParams.MATCH_PARENT, square))
        // Added after the cover, so the icons and text are drawn over the picture.
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(privateIconView)
            addView(typeIconView)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(optionsIconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleTextView)
            addView(subtitleTextView)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}
