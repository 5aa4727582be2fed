package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The page a section shows when it has no items: a spinner while its items load, then a line
 * saying that there is nothing to show yet (the root of R.layout.no_content).
 */
class NoContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), SectionItem {

    private val spinner = ProgressBar(context).apply { isIndeterminate = true }
    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    private var section: Section? = null
    private var item: FeedItem? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(spinner)
        addView(message)
        setLoading(false)
    }

    fun setSection(section: Section) {
        this.section = section
    }

    fun setLoading(loading: Boolean) {
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
        message.visibility = if (loading) View.GONE else View.VISIBLE
        message.setText(R.string.no_content)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this
}
