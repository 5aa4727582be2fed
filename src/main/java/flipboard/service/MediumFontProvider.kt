/*
 * Gives the medium typeface: the manager's normal typeface when system fonts are on, else the
 * bundled medium font.
 */
package flipboard.service

import android.graphics.Typeface

internal object MediumFontProvider : () -> Typeface {
    override fun invoke() = if (FlipboardManager.instance.useSystemFont)
        FlipboardManager.instance.normalTypeface
    else
        FlipboardManager.loadTypeface("fonts/FaktFlipboard-Medium.otf")
}
