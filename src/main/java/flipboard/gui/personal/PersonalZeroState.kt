package flipboard.gui.personal

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/**
 * The profile page for someone not signed in: a line saying what signing in brings and a button
 * that starts it (onLogin). showSignIn brings it forward (onExpand opens the header over it).
 */
class PersonalZeroState(context: Context, private val onLogin: () -> Unit, private val onExpand: () -> Unit) {

    val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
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

    fun showSignIn() {
        view.visibility = View.VISIBLE
        onExpand()
    }
}
