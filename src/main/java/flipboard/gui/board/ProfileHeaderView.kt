package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * The top of the profile page: the user's picture and name (a tap goes to the profile) and the
 * followers line (a tap lists them).
 */
class ProfileHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val avatar = FLMediaView(context)
    private val name = TextView(context)
    private val followers = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val size = (resources.displayMetrics.density * 72).toInt()
        addView(avatar, LayoutParams(size, size))
        addView(name)
        addView(followers)
    }

    /** Fills the header from the user's account (signed out: the sign-in line, no followers). */
    fun setup(context: Context) {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        name.text = account?.name ?: context.getString(R.string.login_button)
        followers.setText(R.string.followers_title)
        followers.visibility = if (account == null) View.GONE else View.VISIBLE
        avatar.clear()
        account?.profileImageUrl?.let { ImageManager.with(context).load(it).loadInto(avatar) }
    }

    fun setOnProfileClickListener(listener: OnClickListener) {
        avatar.setOnClickListener(listener)
        name.setOnClickListener(listener)
    }

    fun setOnFollowersClickListener(listener: () -> Unit) {
        followers.setOnClickListener { listener() }
    }
}
