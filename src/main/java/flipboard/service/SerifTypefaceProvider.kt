/*
 * Supplies the serif typeface: bold platform serif under system fonts, otherwise a bundled
 * semibold serif font file.
 */
package flipboard.service

import android.graphics.Typeface

internal object SerifTypefaceProvider : () -> Typeface {
    override fun invoke() =
        if (FlipboardManager.isUseSystemFont())
            Typeface.create(Typeface.SERIF, Typeface.BOLD)
        else
            FlipboardManager.loadTypeface("fonts/TiemposText-Semibold.otf")
}
