package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base of the item views that measure and place their children by hand. Children carry margins
 * (MarginLayoutParams); a child that is GONE is neither measured nor placed by the helpers. Each layout helper places one child
 * against an edge, aligned by a gravity on the other axis, and returns the room it took along that
 * edge (its size plus margins).
 */
abstract class BaseItemView : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is MarginLayoutParams

    /** Measures the child with its margins, unless it is GONE. */
    fun measureChildView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child != null && child.visibility != View.GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    fun measureView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun measureWithMargins(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    /** The measured width plus the horizontal margins (what the last measure gave, shown or not). */
    fun getWidthWithMargins(child: View?): Int {
        if (child == null) return 0
        val params = child.layoutParams as? MarginLayoutParams
        return child.measuredWidth + (params?.leftMargin ?: 0) + (params?.rightMargin ?: 0)
    }

    /** The measured height plus the vertical margins (what the last measure gave, shown or not). */
    fun getHeightWithMargins(child: View?): Int {
        if (child == null) return 0
        val params = child.layoutParams as? MarginLayoutParams
        return child.measuredHeight + (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0)
    }

    fun getCombinedHeightWithMargins(first: View?, second: View?): Int = getHeightWithMargins(first) + getHeightWithMargins(second)

    fun widthWithMargins(child: View?): Int = getWidthWithMargins(child)

    fun heightWithMargins(child: View?): Int = getHeightWithMargins(child)

    fun getChildHeight(child: View?): Int = getHeightWithMargins(child)

    fun measuredHeightOf(child: View?): Int = getHeightWithMargins(child)

    val View.widthWithMargins: Int
        @JvmName("widthWithMarginsOf") get() = getWidthWithMargins(this)

    val View.heightWithMargins: Int
        @JvmName("heightWithMarginsOf") get() = getHeightWithMargins(this)

    /** Places the child with its left edge (before its margin) at [left], between [top] and [bottom] by [gravity]. */
    fun layoutLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (child == null || child.visibility == View.GONE) return 0
        val params = child.layoutParams as MarginLayoutParams
        val childLeft = left + params.leftMargin
        val childTop = verticalPosition(child, params, top, bottom, gravity)
        child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        return getWidthWithMargins(child)
    }

    fun layoutHorizontal(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutLeft(child, left, top, bottom, gravity)

    fun layoutChildFromLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutLeft(child, left, top, bottom, gravity)

    /** Places the child with its right edge (after its margin) at [right]. */
    fun layoutRight(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (child == null || child.visibility == View.GONE) return 0
        val params = child.layoutParams as MarginLayoutParams
        val childRight = right - params.rightMargin
        val childTop = verticalPosition(child, params, top, bottom, gravity)
        child.layout(childRight - child.measuredWidth, childTop, childRight, childTop + child.measuredHeight)
        return getWidthWithMargins(child)
    }

    /** Places the child with its top edge (before its margin) at [top], between [left] and [right] by [gravity]. */
    fun layoutTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
        if (child == null || child.visibility == View.GONE) return 0
        val params = child.layoutParams as MarginLayoutParams
        val childTop = top + params.topMargin
        val childLeft = horizontalPosition(child, params, left, right, gravity)
        child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        return getHeightWithMargins(child)
    }

    fun layoutVertical(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)

    fun layoutChildFromTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)

    fun layoutViewAtTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)

    /** Places the child from the top: the returned value is the next free top, [top] plus the height taken. */
    fun layoutChild(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = top + layoutTop(child, top, left, right, gravity)

    /** Places the child with its bottom edge (after its margin) at [bottom]. */
    fun layoutBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
        if (child == null || child.visibility == View.GONE) return 0
        val params = child.layoutParams as MarginLayoutParams
        val childBottom = bottom - params.bottomMargin
        val childLeft = horizontalPosition(child, params, left, right, gravity)
        child.layout(childLeft, childBottom - child.measuredHeight, childLeft + child.measuredWidth, childBottom)
        return getHeightWithMargins(child)
    }

    fun layoutChildFromBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutBottom(child, bottom, left, right, gravity)

    fun layoutViewAtBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutBottom(child, bottom, left, right, gravity)

    /** Centers the child in the given box. */
    fun layoutCenter(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
        if (child == null || child.visibility == View.GONE) return
        val params = child.layoutParams as MarginLayoutParams
        val childLeft = horizontalPosition(child, params, left, right, Gravity.CENTER_HORIZONTAL)
        val childTop = verticalPosition(child, params, top, bottom, Gravity.CENTER_VERTICAL)
        child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
    }

    /** Passes a click on a child on to this item, as a tap on the item would. */
    fun propagateClick() {
        performClick()
    }

    private fun verticalPosition(child: View, params: MarginLayoutParams, top: Int, bottom: Int, gravity: Int): Int {
        return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.CENTER_VERTICAL -> top + params.topMargin + (bottom - top - params.topMargin - params.bottomMargin - child.measuredHeight) / 2
            Gravity.BOTTOM -> bottom - params.bottomMargin - child.measuredHeight
            else -> top + params.topMargin
        }
    }

    private fun horizontalPosition(child: View, params: MarginLayoutParams, left: Int, right: Int, gravity: Int): Int {
        return when (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> left + params.leftMargin + (right - left - params.leftMargin - params.rightMargin - child.measuredWidth) / 2
            Gravity.RIGHT -> right - params.rightMargin - child.measuredWidth
            else -> left + params.leftMargin
        }
    }
}
