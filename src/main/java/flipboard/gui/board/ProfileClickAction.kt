package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.view.View

/** A tap on the user's own picture or name on the profile opens the screen to edit the profile. */
class ProfileClickAction(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        context.startActivity(Intent(context, flipboard.activities.UpdateAccountActivity::class.java))
    }
}
