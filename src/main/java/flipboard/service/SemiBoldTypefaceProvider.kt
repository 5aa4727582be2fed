/*
 * Supplies the semibold typeface: the platform bold default under system fonts, otherwise a
 * bundled font file.
 */
package flipboard.service

import android.graphics.Typeface

internal object SemiBoldTypefaceProvider : () -> Typeface {
    override fun invoke() =
        if (FlipboardManager.isUseSystemFont())
            Typeface.DEFAULT_BOLD
        else
            FlipboardManager.loadTypeface("fonts/FaktFlipboard-SemiBold.otf")
}
