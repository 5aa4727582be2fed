package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.activities.WebViewActivity
import flipboard.model.FeedSectionLink

/** Opens screens on behalf of a section. */
object ActivityUtil {

    /**
     * The flip-compose screen: a web page, typed or searched, posted into the user's magazine of
     * this remoteId. The author link is not needed there.
     */
    @JvmStatic
    fun openFlipCompose(activity: Activity, authorLink: FeedSectionLink?, remoteId: String?) {
        activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("remoteId", remoteId))
    }
}
