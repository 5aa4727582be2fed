package flipboard.toolbox

import android.view.View
import android.widget.TextView

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}
