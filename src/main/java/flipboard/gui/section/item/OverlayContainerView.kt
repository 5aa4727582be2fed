/*
 * Draws a transparent layer of overlay customizations (images or text) for one feed item, and adds
 * a darkened full-size backdrop image when the item is a single-page image. Callers set the page
 * index with setIndex and the vertical band with setBounds before bind, because setOverlays reads
 * multipageIndex, top and height while it builds layout params. Each overlay becomes a child view
 * placed by gravity and inset margins, with its vertical insets scaled to the band's share of the
 * screen height. Overlays that have a click URL route taps through ad click tracking when the item
 * carries an ad, and otherwise through the app's URL handler or a plain view intent.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdMetrics
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.ViewUtil
import flipboard.util.ImageManager
import flipboard.util.activityFromView

class OverlayContainerView(context: Context) : FrameLayout(context), SectionItem {
    /**
     * Only overlays whose targetMultipageIndex equals this value are added, so the default of -1
     * matches only overlays aimed at -1 until setIndex changes it.
     */
    private var multipageIndex: Int = -1
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section



    /**
     * The band from top to height is the vertical space overlays are fitted into; height defaults
     * to the full screen height, so a view that never gets setBounds scales its vertical insets by
     * 1.
     */
    private var top: Int = 0
    private var height: Int = ViewUtil.getScreenHeight()

    /**
     * Extra dp added to every margin, on top of the overlay's own inset.
     */
    val FIXED_INSET: Int = 12
    /**
     * Shrinks overlay font sizes, e.g. a fontSize of 20 becomes 18 dip.
     */
    val FIXED_TEXT_MULTIPLIER: Double = 0.9

    init {
        setBackground(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    /**
     * Overlays are not exposed as indexed children: getChildView returns null, isChildVisible
     * returns false and setChildClickListener does nothing.
     */
    override fun getChildView(index: Int): View? {
        return null
    }

    fun setBounds(top: Int, height: Int) {
        this.top = top
        this.height = height
    }

    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section
        // The backdrop is added before the overlays, so it is drawn beneath them.
        if (item.isImage && !item.isMultiPage) {
            val imageView = FLMediaView(context)
            imageView.setForeground(ColorDrawable(ContextCompat.getColor(getContext(), R.color.image_foreground_darkening_mild)))
            ImageManager.with(context).image(item.image).into(imageView)
            addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // A missing overlay list is treated as empty, leaving only the optional backdrop.
        setOverlays(item.overlayCustomizations ?: listOf())
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            if (overlay.targetMultipageIndex != multipageIndex) continue
            var view: View? = null
            if (overlay.image != null) {
                val imageView = FLMediaView(context)
                // noCrop images are shown whole with CENTER_INSIDE; other images are loaded with a
                // center crop and then fitted with FIT_CENTER.
                if (overlay.image!!.noCrop()) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    ImageManager.with(context).image(overlay.image!!).into(imageView)
                } else {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    ImageManager.with(context).image(overlay.image!!).centerCrop().into(imageView)
                }
                view = imageView
            } else if (overlay.text != null) {
                val textView = FLStaticTextView(context)
                textView.setText(overlay.text)
                // The custom typeface is applied only when both weight and type are present;
                // otherwise the view keeps its default font.
                if (overlay.fontWeight != null && overlay.fontType != null) {
                    textView.setTypeface(FlipboardManager.instance.getTypefaceByWeightAndType(overlay.fontWeight, overlay.fontType))
                }
                textView.setLineSpacingMultiplier(overlay.lineHeightMultiple)
                textView.setTextColor(ContextCompat.getColor(context, R.color.text_white))
                // toInt truncates, so a fontSize of 15 gives 13.5 and then 13 dip.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * FIXED_TEXT_MULTIPLIER).toInt())
                view = textView
            }
            if (view != null) {
                val clickUrl = overlay.clickOutURL
                if (clickUrl != null) {
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The item is read when the tap happens, so the handler uses whatever
                            // item is bound at that moment; ad items get both the ad open and the
                            // click tracking, while other items try the app's URL handler first
                            // and fall back to an ACTION_VIEW intent only when it returns false.
                            val ad = getItem().flintAd
                            if (ad != null) {
                                AdMetrics.openClickUrl(activityFromView(this@OverlayContainerView), section, ad, clickUrl)
                                AdMetrics.trackClick(getItem().clickValue, getItem().clickTrackingUrls, ad)
                            } else {
                                if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(clickUrl), "advertisement", null)) {
                                    context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickUrl)))
                                }
                            }
                        }
                    })
                }
                val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                var verticalGravity = 0
                // Unknown or missing alignment strings leave that axis at 0, and the two axes are
                // combined with a bitwise or into one gravity.
                when (overlay.verticalAlignment) {
                    "top" -> verticalGravity = Gravity.TOP
                    "bottom" -> verticalGravity = Gravity.BOTTOM
                    "center" -> verticalGravity = Gravity.CENTER_VERTICAL
                }
                var horizontalGravity = 0
                when (overlay.horizontalAlignment) {
                    "left" -> horizontalGravity = Gravity.LEFT
                    "right" -> horizontalGravity = Gravity.RIGHT
                    "center" -> horizontalGravity = Gravity.CENTER_HORIZONTAL
                }
                params.gravity = verticalGravity or horizontalGravity

                var leftInset = overlay.leftInset
                var rightInset = overlay.rightInset
                // Centered images drop their side insets entirely, while centered text gets both
                // sides set to the larger inset, e.g. left 8 and right 20 become 20 and 20, so the
                // text stays centered.
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    if (overlay.image != null) {
                        leftInset = 0.0f
                        rightInset = 0.0f
                    } else {
                        if (rightInset > leftInset) leftInset = rightInset else rightInset = leftInset
                    }
                }

                // Example: with a 2000 px screen, top 500 and height 2000, the range is 1500 and
                // the multiplier 0.75, so a topInset of 40 becomes 40 × 0.75 + 12 = 42 dp,
                // converted with 1500 passed to dpToPxWithin as the bound.
                val heightRange = height - top
                val heightMultiplier = heightRange.toFloat() / ViewUtil.getScreenHeight()

                params.leftMargin = ViewUtil.dpToPx(leftInset + FIXED_INSET)
                params.rightMargin = ViewUtil.dpToPx(rightInset + FIXED_INSET)
                val topInset = ViewUtil.dpToPxWithin(overlay.topInset * heightMultiplier + FIXED_INSET, heightRange)
                // A top-aligned overlay whose inset is smaller than top is pushed down by top so
                // it starts inside the band, e.g. top 500 and inset 63 px give a margin of 563.
                params.topMargin = if (verticalGravity == Gravity.TOP && topInset < top) top + topInset else topInset
                params.bottomMargin = ViewUtil.dpToPxWithin(overlay.bottomInset * heightMultiplier + FIXED_INSET, heightRange)

                // An explicit size requires both maxima to be positive; without it an image
                // overlay takes its original dimensions times getImageScale, and text keeps
                // wrap_content.
                if (overlay.imageMaxWidth > 0f && overlay.imageMaxHeight > 0f) {
                    params.width = ViewUtil.dpToPx(overlay.imageMaxWidth)
                    params.height = ViewUtil.dpToPxWithin(overlay.imageMaxHeight, height)
                } else if (overlay.image != null) {
                    val scaleFactor = ViewUtil.getImageScale(overlay.image!!.original_width, overlay.image!!.original_height)
                    params.width = ViewUtil.scaledToPx(overlay.image!!.original_width * scaleFactor)
                    params.height = ViewUtil.scaledToPxWithin(overlay.image!!.original_height * scaleFactor, height)
                }

                addView(view, params)
            }
        }
    }

    /**
     * feedItem is lateinit, so calling this before bind throws.
     */
    override fun getItem(): FeedItem {
        return feedItem
    }

    fun setIndex(index: Int) {
        multipageIndex = index
    }

    override fun isChildVisible(index: Int): Boolean {
        return false
    }

    override fun setChildClickListener(index: Int, onClickListener: View.OnClickListener) {

    }

    override fun isPlayable(): Boolean {
        return false
    }

    override fun getView(): OverlayContainerView {
        return this
    }

    private fun getComponentView(): Void? {
        return null
    }
}
