package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The strip of page titles over the home carousel: the current page's title is bold, a tap on a
 * title goes to its page, and the strip fades out as the carousel scrolls past either end.
 */
class SlidingTitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var pager: ViewPager? = null
    private var current = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                current = position
                highlight()
            }
        })
    }

    fun setElements(elements: CarouselElements) {
        removeAllViews()
        for (i in 0 until elements.getPageCount()) {
            val title = elements.getPageTitle(i) ?: continue
            addView(TextView(context).apply {
                text = title
                tag = i
                val padding = (resources.displayMetrics.density * 8).toInt()
                setPadding(padding, 0, padding, 0)
                setOnClickListener { pager?.setCurrentItem(i, true) }
            })
        }
        highlight()
    }

    /**
     * offset is how far the carousel scrolled past its ends (negative before the first section,
     * positive after the last): the strip fades out between the thresholds.
     */
    fun applyProgress(offset: Float, expandThreshold: Float, collapseThreshold: Float) {
        val distance = Math.abs(offset)
        alpha = when {
            distance <= collapseThreshold -> 1f
            distance >= expandThreshold -> 0f
            else -> 1f - (distance - collapseThreshold) / (expandThreshold - collapseThreshold)
        }
    }

    private fun highlight() {
        for (i in 0 until childCount) {
            val child = getChildAt(i) as TextView
            child.setTypeface(null, if (child.tag == current) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
