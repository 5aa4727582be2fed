/*
 * Builds its form in code: an optional reference title, a message field and a post button. post()
 * checks the input, picks the target service from the extras, and sends the post off the main
 * thread. A success finishes the screen, while a failure reported by the server or a transport
 * error shows a toast and keeps the screen open so the user can retry.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ToastUtil
import flipboard.service.FlapRequests
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Writes a post: a message, with the item it refers to (its title and link, from the extras
 * "flipboard.extra.reference.*") when there is one, sent to the chosen service
 * ("flipboard.extra.post.service.id", the app's own by default) from the section
 * ("extra_section_id"). A sent post ends the screen with RESULT_OK.
 */
class ComposeActivity : FlipboardActivity() {

    private lateinit var messageInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16dp to pixels; at density 2.0 the padding is 32 pixels.
        val padding = (resources.displayMetrics.density * 16).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // The reference title shows only when the extra is present.
        intent.getStringExtra(EXTRA_REFERENCE_TITLE)?.let { title -> form.addView(TextView(this).apply { text = title }) }
        messageInput = EditText(this).apply { setHint(R.string.compose_hint) }
        form.addView(messageInput)
        form.addView(Button(this).apply {
            setText(R.string.compose_post_button)
            setOnClickListener { post() }
        })
        setContentView(form)
    }

    override fun getPageName(): String = "compose"

    private fun post() {
        val message = messageInput.text.toString().trim()
        val link = intent.getStringExtra(EXTRA_REFERENCE_LINK)
        // A post needs either text or a link; for example, "   " trims to empty and, with no link,
        // is refused with an error on the field.
        if (message.isEmpty() && link == null) {
            messageInput.error = getString(R.string.compose_empty)
            return
        }
        // The service comes from EXTRA_SERVICE first, then from the selected account, then falls
        // back to the app's own service.
        val service = intent.getStringExtra(EXTRA_SERVICE) ?: intent.getStringExtra(EXTRA_SELECTED_ACCOUNT) ?: "flipboard"
        // The request runs on the io scheduler and its result is handled on the main thread,
        // because the handler touches the UI.
        FlapRequests.getClient2().compose(message, service, link, intent.getStringExtra("extra_section_id"), null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.success) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        // The server's error message is shown when it gives one, else a generic
                        // failure message.
                        ToastUtil.showError(this, result.errormessage ?: getString(R.string.compose_failed))
                    }
                }, {
                    // A transport or parsing error always shows the generic failure message.
                    ToastUtil.showError(this, getString(R.string.compose_failed))
                })
    }

    companion object {
        const val EXTRA_REFERENCE_TITLE = "flipboard.extra.reference.title"
        const val EXTRA_REFERENCE_LINK = "flipboard.extra.reference.link"
        const val EXTRA_SERVICE = "flipboard.extra.post.service.id"
        const val EXTRA_SELECTED_ACCOUNT = "flipboard.extra.selectedAccount"
    }
}
