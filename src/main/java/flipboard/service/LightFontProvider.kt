/*
 * Gives the light typeface: the system "sans-serif-light" when system fonts are on, else the
 * bundled light font.
 */
package flipboard.service

import android.graphics.Typeface

internal object LightFontProvider : () -> Typeface {
    override fun invoke() = if (FlipboardManager.instance.useSystemFont)
        Typeface.create("sans-serif-light", Typeface.NORMAL)
    else
        FlipboardManager.loadTypeface("fonts/FaktFlipboard-Light.otf")
}
