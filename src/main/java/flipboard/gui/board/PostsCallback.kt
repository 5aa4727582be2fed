package flipboard.gui.board

import flipboard.model.CommentaryResult
import flipboard.util.Consumer

/**
 * The activity of the user's posts section has been fetched (null when the fetch failed): once
 * it has, the profile page counts as initialized.
 */
class PostsCallback(private val view: ProfilePageView) : Consumer<CommentaryResult?> {
    override fun accept(value: CommentaryResult?) {
        if (value != null && value.success) {
            view.post { view.initialized = true }
        }
    }
}
