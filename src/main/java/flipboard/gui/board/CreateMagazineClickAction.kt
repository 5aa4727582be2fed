package flipboard.gui.board

import android.content.Context
import android.view.View
import flipboard.activities.FlipboardActivity

/** The profile's "create magazine" button: the kinds of magazine to make, as a sheet. */
class CreateMagazineClickAction(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        (context as? FlipboardActivity)?.let { MagazineDialogs.showCreateMagazineOptions(it, false, "profile") }
    }
}
