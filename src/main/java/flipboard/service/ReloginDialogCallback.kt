package flipboard.service

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.util.Consumer

class ReloginDialogCallback

/**
 * An object to handle a user's response to the "re-authorize" dialog for service `serviceName`
 * @param serviceName   The service to re-authorize.
 * @param activity      The activity that launched the re-authorize dialog.
 */
internal constructor(private val serviceName: String, private val activity: FlipboardActivity) : ConfirmDialogListener() {

    // Handles the login screen's result: it updates this service's account and closes any open
    // SectionActivity.
    internal class ReloginResultListener
    /**
     * @param serviceName The name of the service that will be authenticated
     * @param oldAccount The existing account object the user is re-authenticating. Can be null
     */
    internal constructor(private val sectionManager: SectionManager, private val serviceName: String, private val oldAccount: Account?) : FlipboardActivity.ResultCallback {

        // Finishes each SectionActivity it is given
        internal object FinishSectionActivity : Consumer<SectionActivity> {
            override fun accept(obj: SectionActivity) {
                obj.finish()
            }
        }

        override fun onResult(resultCode: Int, data: Intent?) {
            // Runs for every result, success or not, so the rate-dialog suppression always ends.
            FlipboardManager.instance.clearSuppressRateDialog()
            if (resultCode == Activity.RESULT_OK) {
                val newAccount = sectionManager.getAccount(serviceName)
                FlipboardManager.getLog().debug("relogin succeeded: old=%s, new=%s", oldAccount, newAccount)

                // Only a change of account key removes this service's account. Otherwise
                // newAccount is added, even when either account is null.
                if (oldAccount != null && newAccount != null && oldAccount.getAccountKey() != newAccount.getAccountKey()) {
                    sectionManager.removeAccount(serviceName)
                } else {
                    sectionManager.addAccount(newAccount)
                }

                // Close any open SectionActivities on successful relogin.
                FlipboardActivity.forEachActivity(SectionActivity::class.java, FinishSectionActivity)
            } else {
                FlipboardManager.getLog().debug("relogin failed: %s", serviceName)
            }
        }
    }

    override fun onDismiss(dialog: DialogFragment) {
        super.onDismiss(dialog)
        // Every way of leaving the dialog clears the rate-dialog suppression.
        FlipboardManager.instance.clearSuppressRateDialog()
    }

    override fun onNegativeClick(dialog: DialogFragment) {
        super.onNegativeClick(dialog)
        FlipboardManager.instance.clearSuppressRateDialog()
    }

    override fun onPositiveClick(dialog: DialogFragment) {
        super.onPositiveClick(dialog)

        val sectionManager = FlipboardManager.instance.user
        val serviceName = serviceName

        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", serviceName)
        intent.putExtra("viewSectionAfterSuccess", true)
        // The section that asked, opened again after the sign-in.
        intent.putExtra("sid", activity.section?.remoteId)
        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")

        // Read before login starts, so the result can compare the old and new accounts.
        val oldAccount = sectionManager.getAccount(serviceName)
        // Request code 200; ReloginResultListener receives the result.
        activity.startForResult(intent, 200,
                ReloginResultListener(sectionManager, serviceName, oldAccount))
    }
}
