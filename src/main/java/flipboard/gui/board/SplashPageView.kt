package flipboard.gui.board

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/**
 * The page laid over the home the first time it opens after the profile came in: a welcome line
 * and a button that takes the page away and goes on (onContinue). While it shows, the back button
 * does the same.
 */
class SplashPageView(val activity: FlipboardActivity, private val onContinue: () -> Unit) {

    private var shown = true

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(TextView(activity).apply {
            setText(R.string.splash_page_title)
            gravity = Gravity.CENTER
        })
        addView(Button(activity).apply {
            setText(R.string.get_started_button)
            setOnClickListener { dismiss() }
        })
    }

    val backPressedHandler = FlipboardActivity.BackPressedHandler {
        if (shown) {
            dismiss()
            true
        } else {
            false
        }
    }

    private fun dismiss() {
        if (shown) {
            shown = false
            (view.parent as? ViewGroup)?.removeView(view)
            onContinue()
        }
    }
}
