package flipboard.gui.personal

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/**
 * The profile page for someone not signed in: a line saying what signing in brings and a button
 * that starts it (onLogin). It starts hidden; showSignIn, which the profile page calls only for
 * a user who is not signed in, shows it (onExpand opens the header over it).
 */
class PersonalZeroState(context: Context, private val onLogin: () -> Unit, private val onExpand: () -> Unit) {

    private val prompt = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        gravity = Gravity.CENTER
        addView(TextView(context).apply {
            setText(R.string.personal_zero_state_message)
            gravity = Gravity.CENTER
        })
        addView(Button(context).apply {
            setText(R.string.login_button)
            setOnClickListener { onLogin() }
        })
    }

    /** The page (its flipper shows or hides the page; the prompt inside shows only when asked). */
    val view: View = FrameLayout(context).apply {
        addView(prompt, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun showSignIn() {
        prompt.visibility = View.VISIBLE
        onExpand()
    }
}
