package flipboard.gui.board

import flipboard.app.R

/**
 * The hints the profile page offers once, each pointing at the options button of a tile on one
 * of its pages: the page it needs, the hint's name in the hint store, the view it points at, its
 * text and its name in usage events.
 */
enum class HintPopupSpec(
        val requiredContentPage: ContentPage,
        val hintType: String,
        val anchorViewId: Int,
        val hintStringResId: Int,
        val usageType: String
) {
    TOC_TILE_OPTIONS(ContentPage.TOC, "hint_toc_tile_options", R.id.toc_tile_options, R.string.hint_toc_tile_options, "toc_tile_options"),
    MAGAZINE_TILE_OPTIONS(ContentPage.MAGAZINES, "hint_magazine_tile_options", R.id.magazine_tile_options, R.string.hint_magazine_tile_options, "magazine_tile_options")
}
