package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.method.LinkMovementMethod
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * Avatars and the small pictures and texts drawn around them: a person's or a section's picture,
 * or, without one, the [DefaultAvatar] of the name; gradients and backgrounds in a
 * colour; the titles shown for items and topics.
 */
object AvatarLoader {

    /** Loads the picture at [imageUrl] into the view; the placeholder shows until it arrives, or instead of it. */
    @JvmStatic
    fun load(context: Context, title: String?, imageUrl: String?, mediaView: FLMediaView, size: Int, borderThickness: Int) {
        val placeholder = getDefaultAvatar(context, title, size)
        if (imageUrl.isNullOrEmpty()) {
            mediaView.regularImageView.setImageDrawable(placeholder)
        } else {
            ImageManager.with(context).placeholder(placeholder).load(imageUrl).loadInto(mediaView)
        }
    }

    @JvmStatic
    fun loadAvatar(context: Context, name: String?, iconUrl: String?, mediaView: FLMediaView, size: Int, borderThickness: Int) =
            load(context, name, iconUrl, mediaView, size, borderThickness)

    @JvmStatic
    fun getDefaultAvatar(context: Context, name: String?, size: Int): Drawable = DefaultAvatar.create(context, name, size)

    /** Makes the terms text's links (as the string's markup gives them) open when tapped. */
    @JvmStatic
    fun setupTermsText(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** A gradient from clear at the top to the colour, [alpha] (0-255) strong, at the bottom. */
    @JvmStatic
    fun createGradient(color: Int, alpha: Int): Drawable =
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                    Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)),
                    Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))))

    /** A plain background in the colour with rounded corners. */
    @JvmStatic
    fun createBackground(color: Int): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 8f
    }

    /** A topic's title as topics are shown: with a leading #. */
    @JvmStatic
    fun toTopicTitle(title: CharSequence?): CharSequence? =
            if (title == null || title.startsWith("#")) title else "#$title"

    /** The text that stands for an item: its title, or else its text, or else its excerpt. */
    @JvmStatic
    fun getItemTitle(item: FeedItem?): CharSequence? =
            item?.title?.takeIf { it.isNotBlank() } ?: item?.getPlainText()?.takeIf { it.isNotBlank() } ?: item?.strippedExcerptText

    /** A short description of the item for logs. */
    @JvmStatic
    fun describeItem(item: FeedItem): String = getItemTitle(item)?.toString() ?: "<untitled>"
}
