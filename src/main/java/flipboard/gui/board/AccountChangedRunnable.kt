package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.section.header.ConfirmEmailHeaderView
import flipboard.io.MessageBus
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.util.activityFromView

/**
 * The user's account was created or updated while the profile page shows
 * ([listener] heard it): the header shows the account again, the favorites are fetched again and the confirm-email prompt is shown
 * when due. The account's info came with the event, so it is not fetched again (that fetch
 * announces an update of its own, which would bring the page back here without end).
 */
class AccountChangedRunnable(private val listener: ProfilePageView.AccountChangeListener) : Runnable {
    override fun run() {
        listener.page.findViewById<ProfileHeaderView>(R.id.profile_page_header)!!.setup(listener.page.context)
        listener.page.showConfirmEmailIfDue()
        MessageBus.refreshFavorites().subscribe(DefaultSubscriber())
    }
}

/**
 * A signed-in user is asked to confirm the account's address at the top of the profile page once
 * a day has passed since the first launch, or at once when a confirm-email link has asked for it
 * (ConfirmEmailHeaderView.bypassConfirmEmailPrompt sets the flag read here).
 */
internal fun ProfilePageView.showConfirmEmailIfDue() {
    val headers = findViewById<View>(R.id.profile_page_header)!!.parent as ViewGroup
    if (!FlipboardManager.instance.user.isLoggedIn || headers.findViewById<View>(R.id.confirm_email_header) != null) {
        return
    }
    val firstLaunch = GlobalPrefs.getGlobalSharedPrefs().getLong("firstLaunchTime", System.currentTimeMillis())
    if (FlipboardManager.preferences.getBoolean("pref_key_bypass_confirm_email_prompt_delay", false)
            || System.currentTimeMillis() - firstLaunch > 24 * 60 * 60 * 1000L) {
        val header = LayoutInflater.from(context).inflate(R.layout.confirm_email_header, headers, false) as ConfirmEmailHeaderView
        header.setActivity(activityFromView())
        headers.addView(header, 0)
    }
}
