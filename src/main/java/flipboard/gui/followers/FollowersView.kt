/*
 * Builds a scrolling column of the name, a follower-count line and two tappable rows, then
 * requests the user's followers and rewrites the count once the answer comes. The line reads 0
 * until then and stays 0 if the answer fails.
 */
package flipboard.gui.followers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlapApi
import flipboard.service.FlapClient
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.NavigationHelper
import flipboard.util.bindToView

/**
 * A user's name and how many follow them, as the server counts them, over two rows that open the
 * user's followers and the users they follow (UserListFragment's screens).
 */
class FollowersView(context: Context, userId: String?, name: String?) {
    private val header = TextView(context)
    private val rows = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { text = name })
        addView(header)
        addView(TextView(context).apply {
            setText(R.string.followers_title)
            // Both rows pass the same user id, name and "profile" argument, and differ only in the
            // list type.
            setOnClickListener { NavigationHelper.openFollowList(context, userId, FlapApi.FollowListType.FOLLOWERS, name, "profile") }
        })
        addView(TextView(context).apply {
            setText(R.string.following_title)
            setOnClickListener { NavigationHelper.openFollowList(context, userId, FlapApi.FollowListType.FOLLOWING, name, "profile") }
        })
    }

    val view: View = ScrollView(context).apply {
        addView(rows, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        header.text = context.getString(R.string.follower_header_view_placeholder_format, 0)
        // The count is the size of the returned list: a successful answer with three links shows
        // 3, and null data shows 0.
        bindToView(ObservableUtil.ioToMain(FlapClient.client.getFollowers(userId)), view)
                .doOnNext { result -> if (result.success) show(result.data ?: emptyList()) }
                .subscribe(ObserverAdapter())
    }

    private fun show(followers: List<FeedSectionLink>) {
        // view.context is the context passed in, since view was built from it.
        header.text = view.context.getString(R.string.follower_header_view_placeholder_format, followers.size)
    }
}
