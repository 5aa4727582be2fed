package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar

/** The header on top of a section page (the root of R.layout.section_header): the section's toolbar. */
class SectionHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val toolbar: FLToolbar?
        get() = findViewById(R.id.section_header_toolbar)
}
