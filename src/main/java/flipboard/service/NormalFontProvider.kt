/*
 * Gives the regular typeface: the platform default when system fonts are on, else the bundled
 * font.
 */
package flipboard.service

import android.graphics.Typeface

internal object NormalFontProvider : () -> Typeface {
    override fun invoke() = if (FlipboardManager.instance.useSystemFont)
        Typeface.DEFAULT
    else
        FlipboardManager.loadTypeface("fonts/FaktFlipboard-Normal.otf")
}
