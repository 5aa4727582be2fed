/*
 * The list stays empty until setTopics first runs. Each call replaces the whole list with the
 * "make your own" entry followed by the given topics, then redraws every row. The adapter reads
 * the topics field when a row is bound, so rows always reflect the most recent call. Each row is a
 * padded TextView showing the topic's title.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.TopicInfo

/**
 * A list of topics to make a board of, led by "make your own" ([CustomBoardInfo]); a tap hands
 * the picked one to onPick.
 */
class BoardsRecyclerView(context: Context, private val onPick: (TopicInfo) -> Unit) : RecyclerView(context) {

    /** The "make your own magazine" entry. */
    class CustomBoardInfo(title: String) : TopicInfo(null, title, null, false)

    /**
     * Read by the adapter at bind time, so setTopics only needs to swap this reference and notify.
     */
    private var topics: List<TopicInfo> = emptyList()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val text = TextView(parent.context)
                // A 16dp padding converted to pixels. For example, at density 2.0 it is 32px on
                // every side.
                val padding = (parent.resources.displayMetrics.density * 16).toInt()
                text.setPadding(padding, padding, padding, padding)
                return object : RecyclerView.ViewHolder(text) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val topic = topics[position]
                (holder.itemView as TextView).text = topic.title
                // The listener is set again on each bind, so a recycled row taps through to the
                // topic now bound to it, not an earlier one.
                holder.itemView.setOnClickListener { onPick(topic) }
            }

            override fun getItemCount(): Int = topics.size
        }
    }

    fun setTopics(newTopics: List<TopicInfo>) {
        // The custom entry always sits at position 0 and shifts the given topics down by one. With
        // an empty newTopics, the list holds only that entry.
        topics = listOf(CustomBoardInfo(context.getString(R.string.create_magazine))) + newTopics
        adapter?.notifyDataSetChanged()
    }
}
