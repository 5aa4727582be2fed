/*
 * Shows one recommended section as a row, with an avatar on the left, a title over an optional
 * description beside it, and a follow button on the right. setItem fills the views from a
 * ConfigSection and wires up the clicks, passing follow-button clicks to the onFollow callback so
 * the owner decides what happens. onMeasure sizes the avatar and button first so the text gets
 * whatever width is left, and onLayout places the children in that same left-to-right order.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.dimen
import flipboard.gui.section.AvatarLoader
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.setTextOrGone
import flipboard.util.NavigationHelper

class FollowDiscoveryListItemView(context: Context) : BaseItemView(context) {
    private val titleView by bindView<TextView>(R.id.follow_discovery_list_item_title)
    private val subtitleView by bindView<TextView>(R.id.follow_discovery_list_item_subtitle)
    private val avatarView by bindView<FLMediaView>(R.id.follow_discovery_list_item_avatar)
    private val followButton by bindView<FollowButton>(R.id.follow_discovery_list_item_follow_button)

    private val avatarSize by dimen(R.dimen.search_row_magazine_icon_width)
    private val borderThicknessPx by dimen(R.dimen.facepile_border_thickness)

    /**
     * Called with this row when its follow button is clicked; while null, the follow click does
     * nothing here.
     */
    var onFollow : ((FollowDiscoveryListItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    fun setItem(configSection: ConfigSection) {
        titleView.text = configSection.title
        subtitleView.setTextOrGone(configSection.description)

        AvatarLoader.load(context, configSection.title, configSection.imageURL, avatarView, avatarSize, borderThicknessPx)

        // The follow button and both click listeners are set only when remoteid is present; the
        // user's section with that id is reused if found, otherwise a new one is built from the
        // config.
        val sectionId = configSection.remoteid?.toString()
        if (sectionId != null) {
            val section = FlipboardManager.instance.user.findSection(sectionId) ?: Section(configSection)
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }
            setOnClickListener {
                NavigationHelper.openSection(context, section, "follow_discovery")
            }
        }
    }

    override fun onMeasure(i: Int, i1: Int) {
        measureView(avatarView, i, i1)
        measureView(followButton, i, i1)

        // This is the width the text may not use: an avatar of 56 px plus a button of 90 px,
        // margins included, leaves the title and subtitle the full width minus 146 px.
        val textWidthSubtration = avatarView.widthWithMargins + followButton.widthWithMargins

        measureChildWithMargins(titleView, i, textWidthSubtration, i1, 0)
        measureChildWithMargins(subtitleView, i, textWidthSubtration, i1, 0)

        // The content height is the tallest of the avatar, the stacked title and subtitle, and the
        // button. With 56, 20+16 and 32 px the content is 56 px, so 8 px of padding on each side
        // gives 72.
        val contentHeight = maxOf(
                avatarView.heightWithMargins,
                maxOf(
                        titleView.heightWithMargins + subtitleView.heightWithMargins,
                        followButton.heightWithMargins))

        val h = paddingTop + paddingBottom + contentHeight
        val w = View.MeasureSpec.getSize(i)

        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, i: Int, i1: Int, i2: Int, i3: Int) {

        val paddingLeft = paddingLeft
        val containerWidth = i2 - i - paddingRight
        val paddingTop = paddingTop
        val containerHeight = i3 - i1 - paddingBottom

        var left = paddingLeft

        // The returned amount moves left past the avatar so both text lines start to its right,
        // while the button is placed from the right edge instead.
        left += layoutHorizontal(avatarView, left,
                paddingTop, containerHeight, Gravity.TOP)

        layoutHorizontal(titleView, left, paddingTop, containerHeight, Gravity.TOP)
        layoutHorizontal(subtitleView, left, paddingTop, containerHeight, Gravity.BOTTOM)

        layoutRight(followButton, containerWidth, paddingTop, containerHeight, Gravity.TOP)
    }
}
