package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.ViewGroup
import flipboard.gui.FLTextView2
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The similar items of a round-up, side by side: the title of each. While the round-up is the
 * active item, each similar item that comes into view is reported to the usage tracker, at its
 * index after the round-up's own item (1 for the first).
 */
class SimilarItemsAdapter(
        private val context: Context,
        private val section: Section,
        private val items: List<FeedItem>,
        private val usageTracker: SectionViewUsageTracker?
) : RecyclerView.Adapter<SimilarItemsAdapter.Holder>() {

    var active: Boolean = false

    class Holder(val titleView: FLTextView2) : RecyclerView.ViewHolder(titleView)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val metrics = context.resources.displayMetrics
        val titleView = FLTextView2(context)
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        titleView.maxLines = 4
        titleView.layoutParams = RecyclerView.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, metrics).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT)
        return Holder(titleView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.strippedTitle
        if (active) {
            usageTracker?.trackItemDisplayed(section, item, position + 1)
        }
    }
}
