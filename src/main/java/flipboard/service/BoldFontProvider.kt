/*
 * Gives the bold typeface: the platform default bold when system fonts are on, else the bundled
 * bold font.
 */
package flipboard.service

import android.graphics.Typeface

internal object BoldFontProvider : () -> Typeface {
    override fun invoke() = if (FlipboardManager.instance.useSystemFont)
        Typeface.DEFAULT_BOLD
    else
        FlipboardManager.loadTypeface("fonts/FaktFlipboardCon-Bold.otf")
}
