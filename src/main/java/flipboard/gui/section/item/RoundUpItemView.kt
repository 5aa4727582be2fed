/*
 * Stacks a wrapped child SectionItem above a horizontal RecyclerView that lists the item's similar
 * items. bind builds a fresh SimilarItemsAdapter and layout manager for each item, and
 * setChildView attaches the child whose indexed child-view calls this class forwards to. onMeasure
 * gives the recycler its own height and the child all remaining height; onLayout then records
 * where the recycler sits so onInterceptTouchEvent can leave touches in that area to it. setActive
 * passes the active flag to the adapter, reports the shown items to the usage tracker and tells
 * the host activity that a nested scroller is active or inactive.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.listeners.FeedItemHost
import flipboard.util.activityFromView

class RoundUpItemView(context: Context) : BaseItemView(context), SectionItem, FeedItemHost {
    lateinit var section: Section
    lateinit var feedItem: FeedItem
    val recyclerView: RecyclerView by ViewBindings.bindView(this, R.id.similar_items_recycler_view)
    var adapter: SimilarItemsAdapter? = null
    /**
     * Holds the wrapped item; getChildView and setChildClickListener forward to it and become
     * no-ops while it is null.
     */
    var childViewHolder: SectionItem? = null

    /**
     * Must be set before bind, because bind passes its current value into the new adapter.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * Written by onLayout and read by onInterceptTouchEvent to find the recycler's area.
     */
    var recyclerTop = 0
    var recyclerLeft = 0
    /**
     * addItemDecoration adds another decoration on each call, so this flag keeps rebinding from
     * widening the spacing again.
     */
    private var spacingDecorationAdded = false

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        // A missing list binds an empty adapter rather than leaving the previous one in place.
        val similarItems = item.similarItems ?: emptyList<FeedItem>()
        adapter = SimilarItemsAdapter(getContext(), section, similarItems, sectionViewUsageTracker)
        recyclerView.setLayoutManager(LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
        if (!spacingDecorationAdded) {
            recyclerView.addItemDecoration(SpacingDecoration(resources.getDimensionPixelSize(R.dimen.item_space)))
            spacingDecorationAdded = true
        }
        recyclerView.setAdapter(adapter)
    }

    fun setChildView(childView: SectionItem) {
        childViewHolder = childView
        addView(childViewHolder!!.getView())
    }

    /**
     * Adds the spacing to both sides of each item, so neighbouring items end up twice the spacing
     * apart.
     */
    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = spacing
            outRect.left = spacing
        }
    }

    /**
     * Down and move events at or to the right of and below the recorded corner are never
     * intercepted; all other events use the default handling.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Give recycler view preference for swipe events
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun getItem(): FeedItem = feedItem
    override fun getView(): RoundUpItemView = this
    override fun getChildView(index: Int): View? = childViewHolder?.getChildView(index)
    override fun setChildClickListener(index: Int, onClickListener: View.OnClickListener) {
        childViewHolder?.setChildClickListener(index, onClickListener)
    }
    override fun isChildVisible(index: Int): Boolean = false
    override fun isPlayable(): Boolean = false

    /**
     * Takes both spec sizes as the final size whatever their mode, measures the recycler with the
     * incoming specs and gives the child the exact remaining height, e.g. 1200 total minus a 300
     * recycler leaves 900.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        measureChildView(recyclerView, widthMeasureSpec, heightMeasureSpec)

        val childHeight = height - measuredHeightOf(recyclerView)
        measureChildView(childViewHolder?.getView(), View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val paddingTop = paddingTop
        val contentRight = right - left - paddingRight
        val contentLeft = paddingLeft

        // The child is laid out first and the returned position becomes the recycler's top;
        // recyclerTop is then derived from the bottom edge and the recycler's measured height.
        var recyclerViewTop = layoutChild(childViewHolder?.getView(), paddingTop, contentLeft, contentRight, Gravity.CENTER)
        recyclerViewTop = layoutChild(recyclerView, recyclerViewTop, contentLeft, contentRight, Gravity.CENTER)
        recyclerTop = bottom - recyclerView.measuredHeight
        recyclerLeft = left
    }

    override fun setActive(active: Boolean): Boolean {
        val thoughtPieceAdapter = adapter
        if (thoughtPieceAdapter != null) {
            thoughtPieceAdapter.active = active
        }
        val pieceUsageTracker = sectionViewUsageTracker
        // The round-up item itself is reported at index 0.
        pieceUsageTracker?.trackItemDisplayed(section, feedItem, 0)
        val layoutManager = recyclerView.getLayoutManager()
        // The cast relies on bind having installed a LinearLayoutManager; if nothing is visible
        // the position is -1 and no similar item is reported.
        val lastVisibleIndex = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        var thoughtPieceIndex = 0

        feedItem.similarItems?.forEach {
            // The comparison runs before the increment, so list item i is reported as index i + 1
            // only when i is below lastVisibleIndex, e.g. a last visible position of 2 reports
            // items 0 and 1 as indices 1 and 2.
            if (thoughtPieceIndex++ < lastVisibleIndex) {
                pieceUsageTracker?.trackItemDisplayed(section, it, thoughtPieceIndex)
            }
        }

        if (active) {
            activityFromView(this).onNestedScrollerActive()
        } else {
            activityFromView(this).onNestedScrollerInactive()
        }
        return active
    }
}
