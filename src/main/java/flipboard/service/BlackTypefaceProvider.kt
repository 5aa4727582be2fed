/*
 * Supplies the black typeface: the medium condensed one when system fonts are in use, otherwise a
 * bundled font file.
 */
package flipboard.service

import android.graphics.Typeface

internal object BlackTypefaceProvider : () -> Typeface {
    override fun invoke() =
        if (FlipboardManager.isUseSystemFont())
            FlipboardManager.getMediumCondensedTypeface()
        else
            FlipboardManager.loadTypeface("fonts/FaktFlipboardCon-Black.otf")
}
