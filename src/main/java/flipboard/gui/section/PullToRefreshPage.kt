package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R

/**
 * The page shown when the user pulls past the first page (refresh) or the last one (load more):
 * its text says whether letting go now will do it.
 */
class PullToRefreshPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var notOverFlipTextId = R.string.flip_down_to_refresh
    private var overFlipTextId = R.string.release_to_refresh

    private val label: TextView?
        get() = findViewById(R.id.pull_to_refresh_text)

    fun setStateNotOverFlipTextId(id: Int) {
        notOverFlipTextId = id
        label?.setText(id)
    }

    fun setStateOverFlipTextId(id: Int) {
        overFlipTextId = id
    }

    fun setWillRefresh(willRefresh: Boolean) {
        label?.setText(if (willRefresh) overFlipTextId else notOverFlipTextId)
    }
}
