/*
 * Gives the semi-condensed typeface: the system "sans-serif-condensed" when system fonts are on,
 * else the bundled medium font.
 */
package flipboard.service

import android.graphics.Typeface

internal object SemiCondensedFontProvider : () -> Typeface {
    override fun invoke() = if (FlipboardManager.instance.useSystemFont)
        Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    else
        FlipboardManager.loadTypeface("fonts/FaktFlipboard-SemiCondensed-Medium.otf")
}
