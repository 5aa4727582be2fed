/*
 * Gives the serif typeface: the platform serif when system fonts are on, else the bundled text
 * font.
 */
package flipboard.service

import android.graphics.Typeface

internal object SerifFontProvider : () -> Typeface {
    override fun invoke() = if (FlipboardManager.instance.useSystemFont)
        Typeface.SERIF
    else
        FlipboardManager.loadTypeface("fonts/TiemposText-Regular.otf")
}
