/*
 * Builds a placeholder avatar drawable: a filled circle in one of five colours chosen from the
 * name's hash, with the name's first character (after trimming, uppercased) drawn in white at its
 * centre. A null name gets no letter.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** The avatar of someone with no picture: a coloured circle with the first letter of the name. */
object DefaultAvatar {
    private val colors = intArrayOf(0xFF3F51B5.toInt(), 0xFF009688.toInt(), 0xFF795548.toInt(), 0xFF607D8B.toInt(), 0xFF9C27B0.toInt())

    @JvmStatic
    fun create(context: Context, name: String?, sizePx: Int): Drawable {
        val letter = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
        // The colour comes from the hash modulo the table size, so a given name always maps to the
        // same colour.
        val color = colors[Math.abs((name ?: "").hashCode()) % colors.size]
        return LetterDrawable(letter, color, sizePx)
    }

    private class LetterDrawable(private val letter: String, color: Int, private val size: Int) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = size * 0.5f
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            // The radius is half the smaller side, so the circle fits bounds that are not square.
            val r = Math.min(b.width(), b.height()) / 2f
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, circle)
            // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down and centres the glyph vertically.
            canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (text.descent() + text.ascent()) / 2, text)
        }

        override fun getIntrinsicWidth() = size

        override fun getIntrinsicHeight() = size

        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
            text.alpha = alpha
        }

        override fun setColorFilter(filter: ColorFilter?) {
            // Only the circle takes the filter; the letter keeps its white.
            circle.colorFilter = filter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
