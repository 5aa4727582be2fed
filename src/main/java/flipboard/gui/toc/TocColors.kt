package flipboard.gui.toc

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.personal.TocGridTile
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DataObservable

/**
 * The face of a contents tile: the section's grid tile (its title and cover picture) on one of the
 * tile colours. offsetX and offsetY are the tile's column and row on its page and pick the colour,
 * so that neighbours differ (-1: from the section's place among the user's sections); a drag copy
 * keeps the original's. The face counts as loaded once it is laid out; its picture comes after.
 */
class TocColors(container: TileContainer, offsetX: Int, offsetY: Int, private val animateWithFade: Boolean) : FrameLayout(container.context) {
    @JvmField
    val offsetX: Int
    @JvmField
    val offsetY: Int
    /** The section's cover item when the face was made. */
    @JvmField
    val item: FeedItem? = container.getSection().tocItem
    private val section = container.getSection()
    private val tile = LayoutInflater.from(context).inflate(R.layout.toc_grid_tile, this, false) as TocGridTile

    init {
        val index = Math.max(0, FlipboardManager.instance.user.sections.indexOf(section))
        this.offsetX = if (offsetX >= 0) offsetX else index % TOCView.COLUMNS
        this.offsetY = if (offsetY >= 0) offsetY else index / TOCView.COLUMNS
        setBackgroundColor(backgroundColors[(this.offsetX + this.offsetY) % backgroundColors.size])
        tile.placeholderDrawableId = R.drawable.toc_tile_placeholder
        addView(tile)
        tile.setSection(section)
        post { container.onTileLoaded(this) }
    }

    /** Shows the face, fading it in when it was made to. */
    fun show() {
        if (visibility != View.VISIBLE && animateWithFade) {
            alpha = 0f
            animate().alpha(1f).setDuration(200)
        }
        visibility = View.VISIBLE
    }

    /** Shows the section as it is now, in place. */
    fun refresh() {
        @Suppress("UNCHECKED_CAST")
        section.removeObserver(tile as DataObservable<Section, Section.SectionMessageType, Any?>)
        tile.setSection(section)
    }

    companion object {
        /** The colours that tiles show while their picture loads, taken in turn. */
        @JvmField
        val backgroundColors = intArrayOf(0xFF37474F.toInt(), 0xFF4E342E.toInt(), 0xFF1B5E20.toInt(), 0xFF0D47A1.toInt(), 0xFF4A148C.toInt())
    }
}
