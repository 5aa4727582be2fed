package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric

/**
 * The profile's row of metrics (articles, likes, magazines, following): each shows its count and
 * name; a tap on a clickable one selects it and tells the listener its type.
 */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val views = LinkedHashMap<String, TextView>()
    private val values = HashMap<String, Int>()
    private val names = HashMap<String, String?>()
    private var listener: ((String) -> Unit)? = null
    private var selected: String? = null

    init {
        orientation = HORIZONTAL
    }

    /** The metrics to show, in order; clickable says which of them react to a tap. */
    fun setMetrics(metrics: List<Metric>, clickable: (String) -> Boolean) {
        removeAllViews()
        views.clear()
        for (metric in metrics) {
            val type = metric.type
            names[type] = metric.displayName
            val view = TextView(context).apply {
                gravity = Gravity.CENTER
                isClickable = clickable(type)
                setOnClickListener {
                    if (clickable(type)) {
                        setSelectedMetric(type)
                        listener?.invoke(type)
                    }
                }
            }
            views[type] = view
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            update(type)
        }
    }

    fun setMetricValue(type: String, value: Int) {
        values[type] = value
        update(type)
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    fun setSelectedMetric(type: String) {
        selected = type
        views.keys.forEach { update(it) }
    }

    private fun update(type: String) {
        val view = views[type] ?: return
        view.text = "${values[type] ?: 0}\n${names[type] ?: ""}"
        view.setTypeface(null, if (type == selected) Typeface.BOLD else Typeface.NORMAL)
    }
}
