package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * The tablet page scrubber under a section's pages: a bar to jump to any page, with a label at
 * each end (previous page, last page).
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ScrubberListener {
        fun onScrub(page: Int)
    }

    private val leftLabel = TextView(context).apply { text = "‹" }
    private val seekBar = SeekBar(context)
    private val rightLabel = TextView(context).apply { text = "»" }
    private var listener: ScrubberListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(leftLabel)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    listener?.onScrub(progress)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    /** The height the pages give up for the scrubber. */
    val measuredChildHeight: Int
        get() = seekBar.measuredHeight

    fun setScrubberListener(listener: ScrubberListener) {
        this.listener = listener
    }

    fun setLeftLabelClick(listener: OnClickListener) = leftLabel.setOnClickListener(listener)

    fun setRightLabelClick(listener: OnClickListener) = rightLabel.setOnClickListener(listener)

    fun setNumberOfPages(count: Int) {
        seekBar.max = maxOf(0, count - 1)
    }

    fun setPosition(position: Int) {
        seekBar.progress = position
    }

    /** Draws the scrubber at a page's position into that page's picture (used while flipping). */
    fun drawOnCanvas(canvas: Canvas, position: Int) {
        val saved = seekBar.progress
        seekBar.progress = position
        canvas.save()
        canvas.translate(0f, (canvas.height - measuredHeight).toFloat())
        draw(canvas)
        canvas.restore()
        seekBar.progress = saved
    }
}
