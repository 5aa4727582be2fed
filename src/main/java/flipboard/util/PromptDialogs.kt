package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.AlertDialogHelper

/** Prompts that ask a signed-out user to sign in or create an account before an action. */
object PromptDialogs {

    /** A prompt with its own title and message; its button opens the sign-in screen. */
    @JvmStatic
    fun showPrompt(activity: FlipboardActivity, titleRes: Int, messageRes: Int, navFrom: String) {
        val dialog = AlertDialogHelper.create(activity, titleRes, messageRes)
        dialog.setPositiveButton(R.string.continue_button) { NavigationHelper.openFlipboardLogin(activity, navFrom) }
        dialog.setNegativeButton(R.string.not_now_button)
        dialog.show()
    }

    @JvmStatic
    fun showSignInPrompt(activity: FlipboardActivity, navFrom: String) =
            showPrompt(activity, R.string.create_account_prompt_title, R.string.create_account_prompt_message, navFrom)
}
