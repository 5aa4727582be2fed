package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.activities.ComposeActivity
import flipboard.model.FeedSectionLink

/** Opens screens on behalf of a section. */
object ActivityUtil {

    /**
     * The composer, to post into the section (remoteId); with the section's author link, the post
     * refers to the author's profile.
     */
    @JvmStatic
    fun openFlipCompose(activity: Activity, authorLink: FeedSectionLink?, remoteId: String?) {
        val intent = Intent(activity, ComposeActivity::class.java)
        intent.putExtra("extra_section_id", remoteId)
        if (authorLink != null) {
            intent.putExtra(ComposeActivity.EXTRA_REFERENCE_TITLE, authorLink.title)
        }
        activity.startActivity(intent)
    }
}
