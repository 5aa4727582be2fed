package flipboard.gui.section

import android.content.DialogInterface
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils

/** The page of the app's server (server_baseurl) where the owner of the right tells what was infringed. */
private fun infringementFormUrl(kind: String): String =
        FlipboardManager.instance.preferences.getString("server_baseurl", "")!!.trimEnd('/') + "/v1/static/report_" + kind + ".html"

/** Infringement of a copyright: the item is flagged "copyright", then the copyright form opens. */
class CopyrightReportAction(private val menu: FeedItemMenu) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        menu.showFeedbackPromptWithUrl("copyright", "copyright", infringementFormUrl("copyright"))
    }
}

/** Infringement of other intellectual property (a trademark): flagged "ip", then the form for it opens. */
class IpReportAction(private val menu: FeedItemMenu) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        menu.showFeedbackPromptWithUrl("ip", "ip", infringementFormUrl("ip"))
    }
}

/** Cancelling the choice of infringement is logged as an unsuccessful "infringement" report. */
class InfringementCancelListener(private val menu: FeedItemMenu) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, menu.section, menu.feedItem, null)
                .set(UsageEvent.CommonEventData.success, 0)
                .set(UsageEvent.CommonEventData.nav_from, menu.navFrom)
                .set(UsageEvent.CommonEventData.target_id, "infringement")
                .submit()
    }
}
