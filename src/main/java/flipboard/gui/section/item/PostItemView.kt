/*
 * Renders one feed item as a post card with a title, excerpt, topic tag, publisher and small
 * attributions, an action bar, and either an image group or an inline autoplaying video. bind
 * copies the item into the child views and decides whether imageView or videoView is the active
 * media view. onMeasure hides parts that do not fit, picks one of five layouts through
 * chooseLayout unless the layout is already locked, and measures the children for that layout
 * while keeping a running used height. onLayout then places the children in the matching order.
 * bind must run before measuring, because feedItem and imageOrVideoView are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdMetrics
import flipboard.service.Section
import flipboard.toolbox.setTextOrGone
import flipboard.util.NavigationHelper
import flipboard.util.SocialHelper
import flipboard.util.TextHelper
import flipboard.util.VideoLauncher
import flipboard.util.activityFromView

/**
 * Acts as a CarouselPage, so it can pause and resume its inline video, and as a SectionItem, which
 * exposes the bound item, its action anchors and full-bleed state to callers.
 */
class PostItemView(context: Context) : BaseItemView(context), CarouselPage, SectionItem {
    private val topicTagRef = bindView<TopicTagView>(R.id.item_post_topic_tag)
    private val titleRef = bindView<FLStaticTextView>(R.id.item_post_title)
    private val excerptRef = bindView<FLStaticTextView>(R.id.item_post_excerpt)
    private val publisherAttributionRef = bindView<AttributionPublisher>(R.id.item_post_publisher)
    private val imageRef = bindView<FLMediaViewGroup>(R.id.item_post_image)
    private val imageAttributionRef = bindView<TextView>(R.id.item_post_image_attribution)
    private val videoRef = bindView<FLFlippableVideoView>(R.id.item_post_video)
    private val videoIconRef = bindView<ImageView>(R.id.item_post_video_indicator)
    private val itemActionBarRef = bindView<ItemActionBar>(R.id.item_post_item_action_bar)
    private val smallAttributionRef = bindView<AttributionSmall>(R.id.item_post_attribution_small)
    private val itemSpaceRef = bindDimen(R.dimen.item_space)

    private val topicTagView: TopicTagView by topicTagRef
    private val titleView: FLStaticTextView by titleRef
    private val excerptView: FLStaticTextView by excerptRef
    private val publisherAttributionView: AttributionPublisher by publisherAttributionRef
    private val imageView: FLMediaViewGroup by imageRef
    private val imageAttributionView: TextView by imageAttributionRef
    private val videoView: FLFlippableVideoView by videoRef
    private val videoIconView: ImageView by videoIconRef
    private val itemActionBar: ItemActionBar by itemActionBarRef
    private val smallAttributionView: AttributionSmall by smallAttributionRef

    private val itemSpace: Int by itemSpaceRef

    /**
     * Holds whichever of videoView or imageView bind chose. onMeasure, onLayout and the layout
     * setter all read it, so any of them throws if it runs before the first non-null bind.
     */
    private lateinit var imageOrVideoView: View
    private lateinit var feedItem: FeedItem
    /**
     * Extra space at the top, set through setTopOffset and reset to 0 on every bind. It is added
     * to the used height in onMeasure and is the starting top in onLayout.
     */
    private var topOffset = 0
    /**
     * These three flags are passed straight into chooseLayout. isGalleryPost also makes bindImage
     * load several croppable images, and onMeasure may clear it when the space is short.
     */
    private var mustFullBleed = false
    private var canFullBleed = false
    private var isGalleryPost = false
    /**
     * A value of 0 means unset. Once a right-image layout measures media wider than 100 px, it
     * stores that measured width here, and later measures use it instead of recomputing from the
     * image's aspect ratio.
     */
    var commonImageWidth = 0
    /**
     * The layout setter sets this to true. While it is true, onMeasure skips both the gallery
     * demotion and chooseLayout, so the first chosen layout is reused; nothing in this class sets
     * it back to false.
     */
    var layoutLocked = false

    /**
     * These listeners are handed to imageView.setImages, so taps and long presses on the images go
     * through this view's own click handling.
     */
    private val clickListener = View.OnClickListener { performClick() }
    private val longClickListener = View.OnLongClickListener { performLongClick() }

    init {
        // Inflates the phone post layout into this view, which gives the bindView lookups above
        // their children to resolve against.
        View.inflate(getContext(), R.layout.item_post_phone, this)
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    /**
     * When section or feedItem is null, nothing is bound and the previous item's state stays in
     * place.
     */
    override fun bind(section: Section?, feedItem: FeedItem?) {
        if (section != null && feedItem != null) {
            this.feedItem = feedItem
            topOffset = 0

            smallAttributionView.bindItem(section, feedItem)
            smallAttributionView.setOnClickListener { _ ->
                SocialHelper.openComments(feedItem, section, activityFromView(this), "layout_button")
            }
            itemActionBar.setItem(section, feedItem)
            publisherAttributionView.bindPublisher(section, feedItem)

            // The title view is shown only for a non-null, non-blank stripped title; otherwise it
            // is GONE and takes no space in measurement.
            val strippedTitle = feedItem.strippedTitle
            if (strippedTitle != null && !strippedTitle.isBlank()) {
                titleView.text = strippedTitle
                titleView.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
            }

            val strippedExcerpt = feedItem.strippedExcerptText
            if (strippedExcerpt != null && !strippedExcerpt.isBlank()) {
                excerptView.setText(strippedExcerpt, feedItem.language)
                excerptView.visibility = View.VISIBLE
            } else {
                excerptView.visibility = View.GONE
            }

            // A non-blank topic title implies the link is non-null, so setTopic runs whenever the
            // tag is made visible. A missing link or a blank title hides the tag.
            val topicLink = feedItem.topicSectionLink
            val topicTitle = topicLink?.title
            if (topicTitle == null || topicTitle.isBlank()) {
                topicTagView.visibility = View.GONE
            } else {
                if (topicLink != null) {
                    topicTagView.setTopic(section, feedItem, topicLink)
                }
                topicTagView.visibility = View.VISIBLE
            }

            topicTagView.isSelected = true

            // The inline video path is taken only when the item has an H.264 clip and autoplay is
            // allowed. The clip URL is preferred, with h264URL as the fallback, and the image's
            // original dimensions give the video view its size.
            val inlineVideoItem = feedItem.inlineH264VideoItem
            if (inlineVideoItem != null && VideoLauncher.shouldAutoplayVideo()) {
                imageView.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                videoView.setVideoUrl(inlineVideoItem.videoClipURL ?: inlineVideoItem.h264URL)
                val image = feedItem.availableImage
                if (image != null) {
                    this.videoView.setVideoSize(image.original_width, image.original_height)
                }
                imageOrVideoView = videoView
            } else {
                videoView.visibility = View.GONE
                if (feedItem.hasImage()) {
                    imageView.visibility = View.VISIBLE
                    imageAttributionView.setTextOrGone(feedItem.imageAttribution?.toUpperCase())
                    bindImage()
                } else {
                    imageView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
                this.imageOrVideoView = imageView
            }

            // The play indicator depends on inline or YouTube video, not on the path chosen above,
            // so it can appear over a still image when autoplay is off.
            val inlineVideoOrYoutubeItem = feedItem.inlineH264OrYoutubeVideoItem
            if (inlineVideoOrYoutubeItem != null) {
                videoIconView.visibility = View.VISIBLE
                // On tap, the handler first records tap_to_expand and click metrics when they
                // exist, then opens the article at once. After 500 ms it either starts the video
                // ad activity for items with a flint ad or opens the video article.
                videoIconView.setOnClickListener { v ->
                    val feedItemAdMetricValues = feedItem.adMetricValues
                    if (feedItemAdMetricValues != null) {
                        val clickMetrics = feedItemAdMetricValues.tap_to_expand
                        if (clickMetrics != null) {
                            AdMetrics.track(clickMetrics, feedItem.flintAd, true)
                        }
                    }
                    val clickValue = feedItem.clickValue
                    if (clickValue != null) {
                        AdMetrics.trackClick(clickValue, feedItem.clickTrackingUrls, feedItem.flintAd)
                    }
                    NavigationHelper.openArticle(activityFromView(this), feedItem, section, "layout_video_indicator")
                    v.postDelayed({
                        if (feedItem.flintAd != null) {
                            var fullScreenAd = false
                            val image = feedItem.availableImage
                            if (image != null) {
                                // The ad is shown full screen when the image has a valid URL or a
                                // drawable and its aspectRatio() is below 1f; with no image it
                                // stays false.
                                fullScreenAd = (image.hasValidUrl() || image.drawable != null) && image.aspectRatio() < 1f
                            }
                            // inlineVideoItem is captured from bind and is null for YouTube-only
                            // items, so the ad activity can receive a null URL.
                            VideoLauncher.startVideoAdActivity(activityFromView(this), inlineVideoItem?.h264URL, feedItem.adMetricValues, fullScreenAd, section)
                        } else {
                            NavigationHelper.openVideoArticle(activityFromView(this), feedItem, section, "layout_video_indicator", inlineVideoOrYoutubeItem)
                        }
                    }, 500)
                }
            } else {
                videoIconView.visibility = View.GONE
            }
        }
    }

    /**
     * The parent measure runs first. Every step after it works in pixels, with dp values derived
     * from the activity's display density for the size thresholds.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        val density = activityFromView(this).resources.displayMetrics.density
        val widthDp = w / density
        val heightDp = h / density

        // A 100 dp gutter is reserved below gallery images, both in the demotion check and in
        // IMAGE_TOP's image height.
        val gutterHeight = (100 * density).toInt()

        val titleLength = titleView.text.length
        val image = feedItem.availableImage
        val originalWidth = image?.original_width ?: 0
        val originalHeight = image?.original_height ?: 0
        val imageOrVideoLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val topicTagParams = topicTagView.layoutParams as ViewGroup.MarginLayoutParams

        // For example, a 400x170 dp card is too small: the topic tag, action bar and publisher are
        // hidden, and the small attribution replaces the action bar when it has content.
        val tooSmallToFitAll = heightDp <= 180 || widthDp <= 220

        if (tooSmallToFitAll) {
            topicTagView.visibility = View.GONE
        }

        itemActionBar.visibility = if (tooSmallToFitAll) View.GONE else View.VISIBLE
        smallAttributionView.visibility = if (tooSmallToFitAll && smallAttributionView.hasContent()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (tooSmallToFitAll || publisherAttributionView.text.isEmpty()) View.GONE else View.VISIBLE

        // These children are measured before layout selection so their heights feed the used
        // height that chooseLayout receives.
        measureWithMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureWithMargins(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureWithMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureWithMargins(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // The used height starts with the two bottom bars plus the top offset; each branch below
        // adds the views it stacks vertically.
        var usedHeight = getHeightWithMargins(smallAttributionView) + getHeightWithMargins(itemActionBar) + topOffset

        if (!layoutLocked) {
            // A gallery post needs at least 200 dp left after the bars and the gutter. At density
            // 2, h=600 px and used=100 px gives 600-100-200=300 px, which is below 400, so gallery
            // mode is dropped and a single image is rebound.
            if (isGalleryPost && h - usedHeight - gutterHeight < (200 * density).toInt()) {
                setIsGalleryPost(false)
                bindImage()
            }

            // chooseLayout receives the height without the bars as h and the full height as
            // heightWithGutter. Assigning layout also runs its setter, which locks the layout and
            // requests another layout pass.
            layout = chooseLayout(w, h - usedHeight, h, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        // The publisher height is counted before the branch. IMAGE_RIGHT takes it back out because
        // the publisher sits beside the image, and IMAGE_TOP removes it when the title gets no
        // height.
        usedHeight += getHeightWithMargins(publisherAttributionView)

        when (layout) {
            PostItemView.ItemLayout.NO_IMAGE -> {
                topicTagParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getHeightWithMargins(topicTagView)

                // The play indicator is hidden here because no media is placed in this layout.
                videoIconView.visibility = View.GONE

                updateTitleSize(widthDp, heightDp, w, titleLength, h - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += getHeightWithMargins(titleView)

                // The excerpt is kept only when the remaining height exceeds its minimum lines;
                // with a line height of 40 px and minLines 2, more than 80 px must remain.
                if (h - usedHeight > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setInset(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            PostItemView.ItemLayout.IMAGE_RIGHT -> {
                topicTagParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getHeightWithMargins(topicTagView)
                // The publisher is measured again further down beside the image, so its height is
                // not counted here yet.
                usedHeight -= getHeightWithMargins(publisherAttributionView)

                updateTitleSize(widthDp, heightDp, w, titleLength, h - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += getHeightWithMargins(titleView)

                var usedWidth = 0

                // The media gets top and right margins only, which keeps it flush against the text
                // column on its left.
                imageOrVideoLayoutParams.setMargins(0, itemSpace, itemSpace, 0)

                val availableHeight = h - usedHeight - imageOrVideoLayoutParams.topMargin - imageOrVideoLayoutParams.bottomMargin

                // The media width starts at half the usable width and shrinks to fit the available
                // height. With w=1000 and itemSpace=20, the start is 490; an 800x600 image would
                // be 367 px tall, so if only 300 px remain, the width becomes 300*800/600=400.
                var imageWidth = (w - imageOrVideoLayoutParams.leftMargin - imageOrVideoLayoutParams.rightMargin) / 2
                if ((imageWidth * originalHeight / originalWidth) > availableHeight) {
                    imageWidth = availableHeight * originalWidth / originalHeight
                }
                if (commonImageWidth != 0) {
                    imageWidth = commonImageWidth
                }
                // Media 100 px wide or narrower is dropped entirely, and the text uses the full
                // width.
                if (imageWidth > 100) {
                    // The attribution is measured first at no more than the image width, so the
                    // image height can leave room for the attribution below it.
                    measureChildWithMargins(imageAttributionView, View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.AT_MOST), 0, heightMeasureSpec, usedHeight)
                    imageOrVideoView.measure(
                            View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(availableHeight - getHeightWithMargins(imageAttributionView), View.MeasureSpec.AT_MOST))
                    updateVideoIconVisibility()
                    usedWidth = getWidthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }

                // The publisher is measured in the column left of the image, using usedWidth as
                // the space already taken.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += getHeightWithMargins(publisherAttributionView)

                if (h - usedHeight > excerptView.lineHeight * excerptView.minLines) {
                    // bottomSpace is the part of the image column that reaches below the excerpt's
                    // top: image plus attribution minus the publisher row beside them. The right
                    // inset keeps excerpt text clear of the image for that height, and the excerpt
                    // wraps wider below it.
                    val bottomSpace = getHeightWithMargins(imageOrVideoView) + getHeightWithMargins(imageAttributionView) - getHeightWithMargins(publisherAttributionView)
                    val excerptParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams
                    excerptView.setInset(FLStaticTextView.Inset.RIGHT, w - usedWidth - excerptParams.leftMargin - excerptParams.rightMargin, bottomSpace)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            PostItemView.ItemLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageOrVideoLayoutParams.setMargins(0, itemSpace, itemSpace, itemSpace)

                // The media spans the full card height above the two bottom bars, minus its own
                // top and bottom margins.
                val availableHeight = h - getHeightWithMargins(itemActionBar) - getHeightWithMargins(smallAttributionView) - imageOrVideoLayoutParams.topMargin - imageOrVideoLayoutParams.bottomMargin

                // The width is the aspect-fit width capped at 40% of w. A 400x800 image in 600 px
                // of height fits at 300 px; with w=1000 the cap is 400, so 300 is used.
                var imageWidth = Math.min(availableHeight * originalWidth / originalHeight, (w * 0.4f).toInt())
                if (commonImageWidth != 0) {
                    imageWidth = commonImageWidth
                }

                var usedWidth = 0

                if (imageWidth > 100) {
                    // Both dimensions are EXACTLY, so the media fills the column. The text views
                    // that follow are measured with usedWidth so they stay left of it.
                    imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY))
                    updateVideoIconVisibility()
                    measureWithMargins(imageAttributionView, View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST))
                    usedWidth = getWidthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }

                topicTagParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(topicTagView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += getHeightWithMargins(topicTagView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)

                // The title is sized against the text column width, not the whole card.
                updateTitleSize(widthDp, heightDp, w - usedWidth, titleLength, h - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += getHeightWithMargins(titleView)

                if (h - usedHeight > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setInset(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            PostItemView.ItemLayout.IMAGE_TOP -> {
                // In this layout the topic tag gets a bottom margin too, because onLayout places
                // it in the row under the image next to the attribution.
                topicTagParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                measureWithMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getHeightWithMargins(imageAttributionView)

                imageOrVideoLayoutParams.setMargins(0, 0, 0, 0)

                // Gallery posts leave the 100 dp gutter below the image, and single images may use
                // all of the remaining height.
                val imageViewHeight = if (isGalleryPost) h - usedHeight - gutterHeight else h - usedHeight
                imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageViewHeight, View.MeasureSpec.AT_MOST))
                updateVideoIconVisibility()
                usedHeight += getHeightWithMargins(imageOrVideoView)

                updateTitleSize(widthDp, heightDp, w, titleLength, h - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                // A zero-height title means nothing fit, so the publisher row is given up and the
                // title is measured again with that space returned.
                if (titleView.measuredHeight == 0) {
                    usedHeight -= getHeightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                }
                usedHeight += getHeightWithMargins(titleView)

                if (h - usedHeight > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setInset(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            // The media fills the whole card exactly. onLayout stacks the title, tag and publisher
            // upward over it from the bars, so the used height here only limits the title.
            PostItemView.ItemLayout.FULL_BLEED -> {
                topicTagParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getHeightWithMargins(topicTagView)

                imageOrVideoLayoutParams.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
                updateVideoIconVisibility()

                updateTitleSize(widthDp, heightDp, w, titleLength, h - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                measureWithMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    /**
     * The bottom bars are placed first from the bottom edge, and their returned heights accumulate
     * in usedHeight. Top-anchored children then advance usedTop in the same order onMeasure
     * measured them.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var usedTop = topOffset
        val w = r - l
        val h = b - t

        val imageOrVideoLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams

        var usedHeight = 0

        usedHeight += layoutBottom(smallAttributionView, h, 0, w, Gravity.CENTER)
        usedHeight += layoutBottom(itemActionBar, h, 0, w, Gravity.CENTER)

        when (layout) {
            PostItemView.ItemLayout.NO_IMAGE -> {
                usedTop += layoutTop(topicTagView, usedTop, 0, w, Gravity.LEFT)
                usedTop += layoutTop(titleView, usedTop, 0, w, Gravity.LEFT)
                usedTop += layoutTop(publisherAttributionView, usedTop, 0, w, Gravity.LEFT)

                layoutTop(excerptView, usedTop, 0, w, Gravity.LEFT)
            }
            PostItemView.ItemLayout.IMAGE_RIGHT -> {
                usedTop += layoutTop(topicTagView, usedTop, 0, w, Gravity.LEFT)
                usedTop += layoutTop(titleView, usedTop, 0, w, Gravity.LEFT)

                // The media is right-aligned from below the title down to above the bars, and the
                // play indicator is laid out over the media's bounds. The attribution sits
                // right-aligned directly under the media, and the publisher and excerpt continue
                // in the left column.
                layoutRight(imageOrVideoView, w, usedTop, h - usedHeight, Gravity.TOP)
                layoutChild(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutTop(imageAttributionView, usedTop + getHeightWithMargins(imageOrVideoView), 0, w, Gravity.RIGHT)

                usedTop += layoutTop(publisherAttributionView, usedTop, 0, w, Gravity.LEFT)

                layoutTop(excerptView, usedTop, 0, w, Gravity.LEFT)
            }
            PostItemView.ItemLayout.IMAGE_RIGHT_FULL_HEIGHT -> {

                // The media is centered vertically between the top offset and the bars. Its
                // attribution is bottom-aligned to the media's own bottom edge, inside its left
                // and right bounds.
                layoutRight(imageOrVideoView, w, usedTop, h - usedHeight, Gravity.CENTER)
                layoutChild(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutBottom(imageAttributionView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.RIGHT)

                usedTop += layoutTop(topicTagView, usedTop, 0, w, Gravity.LEFT)
                usedTop += layoutTop(titleView, usedTop, 0, w, Gravity.LEFT)
                usedTop += layoutTop(publisherAttributionView, usedTop, 0, w, Gravity.LEFT)

                layoutTop(excerptView, usedTop, 0, w, Gravity.LEFT)
            }
            PostItemView.ItemLayout.IMAGE_TOP -> {
                usedTop += layoutTop(imageOrVideoView, usedTop, 0, w, Gravity.CENTER)
                layoutChild(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // The topic tag and the image attribution share the row under the image. Only the
                // attribution advances usedTop, so the two must be of comparable height.
                layoutTop(topicTagView, usedTop, 0, w, Gravity.LEFT)

                usedTop += layoutTop(imageAttributionView, usedTop, 0, w, Gravity.RIGHT)

                usedTop += layoutTop(titleView, usedTop, 0, w, Gravity.LEFT)

                usedTop += layoutTop(publisherAttributionView, usedTop, 0, w, Gravity.LEFT)

                layoutTop(excerptView, usedTop, 0, w, Gravity.LEFT)
            }
            PostItemView.ItemLayout.FULL_BLEED -> {
                // The media covers everything from the top offset to the bottom edge. The
                // publisher, title and topic tag are stacked upward above the bars, and the
                // attribution sits at the bottom-right corner.
                layoutChild(imageOrVideoView, 0, usedTop, w, h)
                layoutChild(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                usedHeight += layoutBottom(publisherAttributionView, h - usedHeight, 0, w, Gravity.LEFT)
                usedHeight += layoutBottom(titleView, h - usedHeight, 0, w, Gravity.LEFT)
                layoutBottom(topicTagView, h - usedHeight, 0, w, Gravity.LEFT)

                layoutBottom(imageAttributionView, h, 0, w, Gravity.RIGHT)
            }
        }
    }

    /**
     * The indicator is hidden when it exceeds 80% of the media's measured width or height; for
     * 100x100 media, a 90 px icon is hidden. This only hides the indicator, and bind is what makes
     * it visible again.
     */
    private fun updateVideoIconVisibility() {
        if (videoIconView.visibility != View.GONE) {
            val parentWidth = imageOrVideoView.measuredWidth
            val parentHeight = imageOrVideoView.measuredHeight
            val childWidth = videoIconView.measuredWidth
            val childHeight = videoIconView.measuredHeight
            if (childWidth > parentWidth * 0.8f || childHeight > parentHeight * 0.8f) {
                videoIconView.visibility = View.GONE
            }
        }
    }

    /**
     * Only id 0 has an anchor: the action bar's button while the bar is shown, otherwise the small
     * attribution when visible. Every other id returns null.
     */
    override fun getActionView(actionId: Int): View? {
        return when (actionId) {
            0 -> {
                if (itemActionBar.visibility != View.GONE) {
                    itemActionBar.getActionButton(actionId)
                } else {
                    if (smallAttributionView.visibility != View.GONE) {
                        smallAttributionView
                    } else {
                        null
                    }
                }
            }
            else -> null
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): PostItemView {
        return this
    }

    /**
     * Only id 0 is handled, and only on the action bar button. The small attribution keeps the
     * comments listener set in bind.
     */
    override fun setActionClickListener(actionId: Int, onClickListener: View.OnClickListener?) {
        when (actionId) {
            0 -> {
                val overflowButton = itemActionBar.getActionButton(actionId)
                overflowButton?.setOnClickListener(onClickListener)
                smallAttributionView
            }
        }
    }

    /**
     * This has an effect only while the inline video is shown and autoplay is allowed; becoming
     * active resumes playback, and becoming inactive pauses it.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == View.VISIBLE && VideoLauncher.shouldAutoplayVideo()) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.resumeVideo()
            } else {
                videoView.pauseVideo()
            }
        }
    }

    /**
     * The offset applies from the next measure and layout onward, and bind resets it to 0.
     */
    override fun setTopOffset(topOffset: Int): Boolean {
        this.topOffset = topOffset
        return true
    }

    override fun isFullBleed(): Boolean {
        return layout == ItemLayout.FULL_BLEED
    }

    /**
     * Gallery mode loads up to four croppable images, and otherwise only the single available
     * image is loaded. An empty list leaves the image group untouched.
     */
    private fun bindImage() {
        val feedItemImages = when {
            isGalleryPost -> feedItem.getCroppableImages(4)
            feedItem.hasImage() -> feedItem.availableImage?.let { listOf(it) } as List<Image>
            else -> emptyList()
        }
        if (feedItemImages.isNotEmpty()) {
            imageView.setImages(feedItemImages, clickListener, longClickListener)
        }
    }

    /**
     * The starting size comes from the card's dp size: tiny if narrower than 230 or shorter than
     * 130, small if shorter than 370, and normal otherwise. It then steps down one size at a time
     * until TextHelper.fitsWithin accepts it, and tiny is used without checking.
     */
    private fun updateTitleSize(widthDp: Float, heightDp: Float, width: Int, textLength: Int, height: Int) {
        var textSize = if (widthDp < 230 || heightDp < 130) {
            R.dimen.section_post_title_tiny
        } else if (heightDp < 370) {
            R.dimen.section_post_title_small_phone
        } else {
            R.dimen.section_post_title_normal_phone
        }

        // heightDp chooses the starting bucket from the whole card, while height in pixels is the
        // space left for the title and drives the fit check.
        var textSizePx = activityFromView(this).resources.getDimensionPixelSize(textSize)

        val titleLayoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        val measuredWidth = width - titleLayoutParams.leftMargin - titleLayoutParams.rightMargin
        while (textSize != R.dimen.section_post_title_tiny &&
                !TextHelper.fitsWithin(measuredWidth, height, textLength, titleView.maxLines, textSizePx, titleView.lineSpacingMultiplier)) {
            if (textSize == R.dimen.section_post_title_normal_phone) {
                textSize = R.dimen.section_post_title_small_phone
            } else if (textSize == R.dimen.section_post_title_small_phone) {
                textSize = R.dimen.section_post_title_tiny
            }

            textSizePx = activityFromView(this).resources.getDimensionPixelSize(textSize)
        }

        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied as raw pixels.
        titleView.setTextSize(0, activityFromView(this).resources.getDimensionPixelSize(textSize))
    }

    /**
     * Each value has its own branch in both onMeasure and onLayout, so adding a value needs both.
     */
    enum class ItemLayout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Assigning a layout restyles the card. Full bleed darkens the media foreground, inverts the
     * visible attribution views and the action bar, turns the title white and hides the excerpt.
     * The other layouts use a black title and a visible excerpt, and onMeasure may hide the
     * excerpt again afterwards.
     */
    var layout: ItemLayout = ItemLayout.NO_IMAGE
        set(value) {
            field = value
            layoutLocked = true
            val fullbleed = value == ItemLayout.FULL_BLEED
            if (fullbleed) {
                imageView.setMediaViewGroupForeground(
                        ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
            }
            excerptView.visibility = if (fullbleed) View.GONE else View.VISIBLE
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(fullbleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(fullbleed)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(fullbleed)
            }
            titleView.setTextColor(if (fullbleed) ContextCompat.getColor(context, R.color.white)
            else ContextCompat.getColor(context, R.color.black))
            // Only IMAGE_RIGHT wraps the excerpt around media, so the inset is cleared for the
            // other layouts.
            if (value != PostItemView.ItemLayout.IMAGE_RIGHT) {
                excerptView.setInset(0, 0, 0)
            }
            // NO_IMAGE hides the active media view, and every other layout shows it, even after
            // onMeasure hid it for being too narrow.
            imageOrVideoView.visibility = if (value == ItemLayout.NO_IMAGE) View.GONE else View.VISIBLE
            requestLayout()
        }

    companion object ItemLayoutChooser {
        /**
         * Picks a layout for the item from the available size and the item's image.
         */
        fun chooseLayout(w: Int, h: Int, heightWithGutter: Int, feedItem: FeedItem?, mustBeFullbleed: Boolean, canBeFullbleed: Boolean, isGallery: Boolean): ItemLayout {
            // The checks run in order: a missing item gives no image, a gallery always puts the
            // image on top, and a forced full bleed comes before any check on the image itself.
            if (feedItem == null) return ItemLayout.NO_IMAGE
            val density = AppInfo.resources.displayMetrics.density
            // widthPixel and heightDp both hold the pixel sizes divided by density.
            val widthPixel = (w / density).toInt()
            val heightDp = (h / density).toInt()
            if (isGallery) {
                return ItemLayout.IMAGE_TOP
            }
            if (mustBeFullbleed) {
                return ItemLayout.FULL_BLEED
            }
            if (!feedItem.hasImage()) return ItemLayout.NO_IMAGE
            // Cards under 21000 in area get no image; 150x130 gives 19500 and is rejected, while
            // 200x120 gives 24000 and passes.
            if (w == 0 || h == 0 || widthPixel * heightDp < 21000) return ItemLayout.NO_IMAGE

            val image = feedItem.availableImage
            val imageHeight = image?.original_height ?: 0
            val imageWidth = image?.original_width ?: 0

            if (imageWidth == 0 || imageHeight == 0) return ItemLayout.NO_IMAGE
            // find the height of the image we would render at full screen width
            val imageRenderHeight = w * (imageHeight.toFloat() / imageWidth)

            // heightRatio compares the image's full-width height with the whole card height, both
            // in dp. At density 3, an image 720 px tall in a 1500 px card gives 240/500=0.48.
            val heightInDp: Int = (heightWithGutter / density).toInt()
            val heightToUse = imageRenderHeight / density

            val heightRatio = heightToUse / heightInDp

            // This compares the image's original pixel width with widthPixel divided by 1.3; for
            // widthPixel 360 the limit is about 277, so a 1200 px wide image passes.
            val fillsWidth = imageWidth > widthPixel / 1.3


            // Full bleed needs permission, a ratio above 0.7 and a wide enough image, and the
            // image must not be a graphic unless the item has inline video. The image is non-null
            // here because zero dimensions returned earlier.
            if (canBeFullbleed && heightRatio > 0.7 && fillsWidth && (!image!!.isGraphic() || feedItem.inlineH264VideoItem != null)) {

                return ItemLayout.FULL_BLEED
            }


            val headerHeight = ((h - imageRenderHeight) / density).toInt() // this gives us available space

            // two cutoffs to compare with headerHeight
            var headerHeightBase = 0

            val title = feedItem.strippedTitle
            if (title != null) {
                if (title.length > 3) {
                    headerHeightBase += 40
                }
                if (title.length > 30) {
                    headerHeightBase += 40
                }
            }

            // A landscape image goes on top when it is wide enough and leaves room for the header.
            // Cards under 180 dp tall, or with a low width-to-height ratio, get the full-height
            // right image, and the rest get a right image beside the title.
            if (headerHeight > headerHeightBase &&
                    imageWidth > imageHeight &&
                    fillsWidth) {
                return ItemLayout.IMAGE_TOP
            } else if (heightDp < 180 || widthToHeightRatio(imageWidth, imageHeight, heightDp, widthPixel) <= 0.5f) {
                return ItemLayout.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                return ItemLayout.IMAGE_RIGHT
            }
        }

        /**
         * The result is the image aspect scaled by heightDp over widthPixel. An 800x600 image in a
         * 360x300 card gives 1.333*300/360=1.11 and leads to IMAGE_RIGHT, while a 400x800 image
         * gives 0.42 and leads to IMAGE_RIGHT_FULL_HEIGHT.
         */
        private fun widthToHeightRatio(width: Int, height: Int, heightDp: Int, widthPixel: Int): Float {
            return width.toFloat() / height.toFloat() * heightDp.toFloat() / widthPixel.toFloat()
        }
    }
}
