/*
 * Shows a header and a fixed pool of five recommendation rows inside a section feed.
 * onFinishInflate builds the pool once, and bind stores the feed item and section, then asks
 * FlipboardManager to load recommendations for the section's title, passing this view along in a
 * FollowDiscoveryListViewAction. onMeasure fills the given height from the top and hides rows that
 * no longer fit, and onLayout centers the row block below the header. trackImpression reports a
 * section event the first time the stored feed item is shown, using the shared impressedItems set
 * of sectionViewUsageTracker.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.bindView
import flipboard.gui.dimen
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.listeners.FeedItemHost
import flipboard.usage.AdUtils

/**
 * A container for experiment items, currently a header and multiple FollowDiscoveryListItemView
 */
class FollowDiscoveryListView : BaseItemView, SectionItem, FeedItemHost {
    private val headerContainer by bindView<View>(R.id.follow_discovery_list_header)
    private val headerTextView by bindView<TextView>(R.id.actionbar_franchise_title)
    private val childViewMargin by dimen(R.dimen.comments_view_margin_half)

    private var feedItem: FeedItem? = null
    private var section: Section? = null
    private var position: Int = 0

    /**
     * Holds the rows created in onFinishInflate, in display order; measure and layout iterate this
     * list.
     */
    private val childViews = mutableListOf<FollowDiscoveryListItemView>()

    /**
     * Impressions are reported only while this is set.
     */
    var sectionViewUsageTracker: SectionEvents? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet,
                defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.actionbar_franchise_more_text)!!.visibility = View.GONE
        headerTextView.text = context.getString(R.string.follow_discovery_experiment_header_plural)
        headerTextView.visibility = View.VISIBLE

        for (i in 1..5) {
            val view = FollowDiscoveryListItemView(context)
            childViews += view
            addView(view)

            // Add vertical margins to each child
            val lp = view.layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(lp.leftMargin,
                    childViewMargin,
                    lp.rightMargin,
                    childViewMargin)
            view.layoutParams = lp
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section

        // Without a display title nothing is loaded, but the item and section are still kept for
        // getItem and impression tracking.
        val topic = section.displayTitle ?: return

        val api = FlipboardManager.instance
        api.loadRecommendations(FollowDiscoveryListViewAction(topic, this, section))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Track remaining height; children that don't fit are hidden
        var remainingHeight = height - paddingTop - paddingBottom

        measureView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        remainingHeight -= headerContainer.heightWithMargins

        // Rows are checked in order. With a 600 px height, 16 px of padding on each side and a 60
        // px header, 508 px remain, so four 120 px rows fit and the fifth is set to GONE.
        childViews.forEach { child ->
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)

            val childHeight = child.heightWithMargins
            if (remainingHeight >= childHeight) {
                child.visibility = View.VISIBLE
                remainingHeight -= childHeight
            } else {
                child.visibility = View.GONE
            }
        }

        // The size is taken straight from the specs, so a height of 0 hides every row.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var childTop = paddingTop
        val childLeft = paddingLeft
        val childRight = r - l - paddingRight

        childTop += layoutVertical(headerContainer, childTop, childLeft, childRight, Gravity.CENTER)

        // Center the children vertically in the remaining space
        val childContentHeight = childViews.fold(0) { acc, childView -> acc + childView.heightWithMargins}
        val totalContentHeight = childTop + childContentHeight + paddingBottom
        // Half the leftover space goes above the rows. A paddingTop of 16 and a 60 px header give
        // childTop 76; with rows summing to 480 and a paddingBottom of 16 the total is 572, so in
        // a 600 px view the rows start at 76 + 14 = 90.
        childTop += (b - t - totalContentHeight) / 2

        childViews.forEach { view ->
            childTop += layoutVertical(view, childTop, childLeft, childRight, Gravity.CENTER)
        }
    }

    override fun getItem() = feedItem

    override fun getView() = this

    /**
     * No indexed sub-views are exposed to the host; each row handles its own clicks.
     */
    override fun getViewAt(index: Int): View? {
        return null
    }

    override fun setOnItemClickListener(index: Int, listener: OnClickListener?) {

    }

    override fun isItemEnabled(index: Int) = false

    override fun isEmpty() = false

    override fun trackImpression(shown: Boolean): Boolean {
        val item = feedItem
        if (shown && item != null) {
            sectionViewUsageTracker?.let { impressionTracker ->
                val position = position

                // Only track the first impression of each item
                if (!impressionTracker.impressedItems.contains(item)) {
                    impressionTracker.impressedItems.add(item)
                    AdUtils.trackSectionEvent(section?.tocSection?.remoteid, "pageboxList", "recommended_profiles", position)
                }
            }
        }
        // Returns shown unchanged, whether or not an event was sent.
        return shown
    }
}
