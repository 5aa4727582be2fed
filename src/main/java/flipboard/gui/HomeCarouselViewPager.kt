package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The home carousel's pager: paging by swipe can be turned off (while the carousel is locked to a
 * page), and it can scroll smoothly to a page after a pause, then tell when it got there.
 */
class HomeCarouselViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    @JvmOverloads
    fun smoothScrollTo(position: Int, delayMs: Long = 0L, onArrived: (() -> Unit)? = null) {
        postDelayed({
            setCurrentItem(position, true)
            onArrived?.let { post { it() } }
        }, delayMs)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onTouchEvent(ev)
}
