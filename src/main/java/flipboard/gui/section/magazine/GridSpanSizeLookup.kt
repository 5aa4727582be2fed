package flipboard.gui.section.magazine

import android.support.v7.widget.GridLayoutManager

/** A header row of the magazine grid takes the whole width; each tile takes one column. */
class GridSpanSizeLookup(private val presenter: MagazineGridPresenter, private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int =
            if (presenter.items.getOrNull(position) is MagazineGridPresenter.HeaderItem) layoutManager.spanCount else 1
}
