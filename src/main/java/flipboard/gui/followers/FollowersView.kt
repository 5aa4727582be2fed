package flipboard.gui.followers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlapClient
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.NavigationHelper
import flipboard.util.bindToView

/**
 * The users who follow a user, as the server lists them: a row with each one's name, which opens
 * their profile, under the user's name and the count.
 */
class FollowersView(context: Context, userId: String?, name: String?) {
    private val header = TextView(context)
    private val rows = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { text = name })
        addView(header)
    }

    val view: View = ScrollView(context).apply {
        addView(rows, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        header.text = context.getString(R.string.follower_header_view_placeholder_format, 0)
        bindToView(ObservableUtil.ioToMain(FlapClient.client.getFollowers(userId)), view)
                .doOnNext { result -> if (result.success) show(result.data ?: emptyList()) }
                .subscribe(ObserverAdapter())
    }

    private fun show(followers: List<FeedSectionLink>) {
        val context = view.context
        header.text = context.getString(R.string.follower_header_view_placeholder_format, followers.size)
        for (follower in followers) {
            rows.addView(TextView(context).apply {
                text = follower.title
                setOnClickListener { NavigationHelper.openSectionLink(context, follower, "followers") }
            })
        }
    }
}
