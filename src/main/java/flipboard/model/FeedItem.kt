package flipboard.model

import android.text.Html
import com.google.gson.annotations.SerializedName
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One item of a feed, as the server streams it: a story, status, image or video, a group or album
 * of items, an activity on another item, a sidebar entry, or a control item ("meta" with the
 * section's description or an invite, "userMetadata", and the end-of-stream item that carries
 * action, noItemsText, neverLoadMore and noItemStatus). Every property has the name of its JSON key.
 */
class FeedItem {
    var id: String? = null
    var type: String? = null
    var service: String? = null
    var feedType: String? = null
    var title: String? = null
    var description: String? = null
    /** The body of a status item, in HTML. */
    var text: String? = null
        set(value) {
            field = value
            plainTextCache = null
        }
    var excerptText: String? = null
        set(value) {
            field = value
            strippedExcerptCache = null
        }
    var sourceURL: String? = null
    var imageUrl: String? = null
    var image: Image? = null
    var socialId: String? = null
    var remoteid: String? = null
    /** Non-zero for content not safe for work. */
    var nsfw: Int = 0
    /** The partner (publisher) whose item this is, for the partner reports. */
    var partnerID: String? = null
    /** "private" is a Kotlin and Java keyword, so the JSON key is mapped onto _private. */
    @field:SerializedName("private")
    var _private: Boolean = false
    var userid: String? = null
    var magazineTarget: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
    var isLiked: Boolean = false
    var crossPosts: List<FeedItem>? = null
    var sectionIdToReportWhenFlagged: String? = null
    var adMetricValues: AdMetricValues? = null
    /** The ad this item shows (set by AdMetrics); transient, as the ad holds the item and JSON would loop. */
    @Transient var flintAd: Ad? = null
    var moreStoriesSectionLink: FeedSectionLink? = null
    var profileSectionLink: FeedSectionLink? = null
    /** The children of a group or album, or the items of a sidebar group. */
    var items: List<FeedItem>? = null
    /** The item that an activity is about, or that a reshared item shares. */
    var refersTo: FeedItem? = null
    var similarItems: List<FeedItem>? = null
    var groupType: String? = null

    /** For sidebar items: "sidebar" (the groups), "group" (one group's items) or "EOS" (the end). */
    var sidebarType: String? = null
    var groups: List<SidebarGroup> = emptyList()
    var groupId: String? = null
    var impressionValue: String? = null
    /** Flint tracking: the value and URLs reported when the item is tapped. */
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    /** The section that opens when a franchise or an ad item is tapped. */
    var detailSectionLink: FeedSectionLink? = null
    /** The topic the item is filed under, shown as a tag. */
    var topicSectionLink: FeedSectionLink? = null
    /** The render hints of a group ("fourUpGrid", "threeUpCover"). */
    var groupRenderHints: SidebarGroup.RenderHints? = null
    /** A round-up item opens as a list of its stories. */
    var isRoundUp: Boolean = false
    /** The pages of a storyboard a multi-page item fills (0 for one page), and what is laid over them. */
    var multiPageSpan: Int = 0
    val isMultiPage: Boolean
        get() = multiPageSpan > 0
    var overlayCustomizations: List<OverlayCustomizations>? = null
    /** Values the server asks to be reported with the item's usage events (franchise_source, ...). */
    private var additionalUsage: Map<String, String>? = null

    fun getAdditionalUsage(): Map<String, String>? = additionalUsage

    /** [adMetricValues], under the name callers read. */
    val metricValues: AdMetricValues?
        get() = adMetricValues
    /** The item to open as soon as its section is shown (a shared link). */
    var preselected: Boolean = false
    var language: String? = null
    var imageAttribution: String? = null
    /** For a video: the URL of its H.264 stream, and the YouTube id of a YouTube video. */
    var h264URL: String? = null
    /** A short clip of the video, played inline in place of the full stream when given. */
    var videoClipURL: String? = null
    var youtubeId: String? = null
    @Transient private var parentGroupItem: FeedItem? = null

    /** The section this item belongs to, when one response carries several sections. */
    var sectionID: String? = null
    var nextPageKey: String? = null
    var user: UserInfo? = null
    var invite: Invite? = null
    var section: FeedSection? = null
    private var EOS: Boolean = false
    var action: String? = null
    var noItemsText: String? = null
    var neverLoadMore: Boolean = false
    /** -1 while the section has items; any other value says why it has none. */
    var noItemStatus: Int = -1

    /** The item's comments and other social activity; empty until fetched. */
    var commentary: CommentaryResult.Item = CommentaryResult.Item()
    /** The item's images, for an item that has more than one. */
    @JvmField var images: List<Image>? = null
    /** The sections the item links to; see [populateSectionLinksIfNull]. */
    @JvmField var itemSections: List<FeedSectionLink>? = null
    /** A notification's kind: "follow", "comment", "sharedwith", "addedPost", ... */
    var notificationType: String? = null
    /** The items a notification is about (the comment's item, the shared item). */
    var referredByItems: List<FeedItem>? = null
    /** When the item was made, in seconds since 1970. */
    var dateCreated: Long = 0
    /** The magazine an item was added to. */
    var magazineSectionLink: FeedSectionLink? = null
    /** [itemSections], under the name callers read. */
    val sectionLinks: List<FeedSectionLink>?
        get() = itemSections
    /** The link to the author's section among [sectionLinks]; null when there is none. */
    val authorSectionLink: FeedSectionLink?
        get() = sectionLinks?.firstOrNull { it.isAuthor }
    /** Computed when the item is received: what to fetch so it can be read offline. */
    var urlsToPrepareForMinimalOffline: List<String>? = null
    /** What the server allows on the item: share its link, reply, mark it read and unread. */
    var canShareLink: Boolean = false
    var canReply: Boolean = false
    var canRead: Boolean = false
    var canUnread: Boolean = false
    var isRead: Boolean = false
    /** The links the item's text names (a status's links). */
    var urls: List<String>? = null
    /** For an activity: what was done to the item it refers to ("like", "comment", ...). */
    var subtype: String? = null
    /** Who may see the item, as shown beside its age ("Only you"); null when anyone may. */
    var visibilityDisplayName: String? = null
    /** The name of the site the item comes from, as the server gives it for display. */
    var hostDisplayName: String? = null
    /** Items shown within the item, such as a status's audio clip, and an audio item's stream. */
    var inlineItems: List<FeedItem>? = null
    var audioURL: String? = null
    /** Set on the item an activity row refers to when the row already shows its caption or avatar. */
    @Transient
    var hideCaptionInAttribution: Boolean = false
    @Transient
    var hideAvatar: Boolean = false

    fun isLikeSubtype(): Boolean = subtype == "like"
    /** The service whose account (cookies) opens the item's page. */
    var contentService: String? = null
    /** How prominent the item should be laid out, 0 to 1. */
    var prominence: Float = 0f
    /** A pinned notification, kept off single-item pages. */
    var pinnedNotification: Boolean = false
    /** The item asks for a page of its own. */
    var wantsFullPage: Boolean = false
    /** A video ad's VAST data. */
    var VAST: Vast? = null
    /** [VAST], under the name callers read. */
    val vast: Vast?
        get() = VAST
    /** A video's still (whose videoURL is the video), shown until or instead of the video. */
    var posterImage: Image? = null
    /** A video ad's link opens in the app once its video has played to the end. */
    var openURLInApp: Boolean = false
    /** Why the item is shown (a promoted item's sponsor line). */
    var reason: Reason? = null
    var caption: String? = null
    /** The text of an ad's call to action; callToActionText where the server names it so. */
    var cta_text: String? = null
    var callToActionText: String? = null
    /** An ad's own colours, as "#rrggbb". */
    var textColor: String? = null
    var backgroundColor: String? = null
    /** The video a storyboard page plays, and how it is played. */
    var customizerVideoUrl: String? = null
    var itemRenderHints: ItemRenderHints? = null
    /** A video ad's video, as the ad carries it. */
    var videoInfo: Ad.VideoInfo? = null

    class Reason {
        var text: String? = null
    }

    class ItemRenderHints {
        /** A missing value means muted as well. */
        var autoplayWithoutSound: Boolean? = null
    }

    /** The id as a string (null for none). */
    val idString: String?
        get() = id

    /** The item a like on the app's own service goes to; null when it cannot be liked. */
    fun getItemForFlipboardLike(): FeedItem? = primaryItem.takeIf { it.itemActivityId != null }

    /** Whether the item can be shared to the given service. */
    fun canShare(service: ConfigService): Boolean = canShareLink && service.id != null

    /** Whether the item has a link of its own to share. */
    fun canShareUrl(): Boolean = sourceURL != null

    /** The topics the item is about (JSON key relatedTopics), for "show less" of a topic. */
    private var relatedTopics: List<FeedSectionLink>? = null

    fun getRelatedTopics(): List<FeedSectionLink> = relatedTopics ?: emptyList()

    fun canSaveImage(): Boolean = isImage && hasImage()

    /** The item came from another social service (not the app's own). */
    fun hasSocialContext(): Boolean = service != null && service != "flipboard"

    fun isGoogleReaderItem(): Boolean = service == "googlereader"

    fun isPagebox(): Boolean = isType("pagebox")

    /** An ad that plays a video. */
    fun isVideoAd(): Boolean = flintAd != null && (VAST != null || isVideo)

    /** The item whose text is shown as the caption: an activity's own text about the item it shares. */
    val captionItem: FeedItem?
        get() = if (isActivityItem && text != null) this else null

    /** A status that reshares another one. */
    fun hasRetweetAttribution(): Boolean = isStatus && refersTo != null

    /** Two attribution lines: who shared the item and its own author. */
    fun hasDoubleChinAttribution(): Boolean = primaryItem !== this

    /** The item shares a status of a social service, whose text shows with it. */
    fun hasServiceItem(): Boolean = primaryItem !== this && primaryItem.isStatus

    /** Whether the item's image fits an area of the given width and height without cropping much. */
    fun canShowFullBleedImage(width: Float, height: Float): Boolean {
        val image = availableImage ?: return false
        if (image.original_width <= 0 || image.original_height <= 0 || width <= 0f || height <= 0f) {
            return false
        }
        val ratio = image.original_width.toFloat() / image.original_height / (width / height)
        return ratio > 0.67f && ratio < 1.5f
    }

    @Transient private var plainTextCache: String? = null
    @Transient private var strippedExcerptCache: String? = null
    @Transient private val commentaryObservers = CopyOnWriteArrayList<CommentaryChangedObserver>()
    /** When the commentary was last set, in milliseconds since 1970; 0 for never. */
    @Transient private var commentaryTime = 0L

    val isGroup: Boolean
        get() = isType("group")

    val isAlbum: Boolean
        get() = isType("album")

    val isStoryBoard: Boolean
        get() = (isGroup || isAlbum) && groupType == "storyboard"

    val isSectionCover: Boolean
        get() = isType("sectionCover")

    /** For a section cover: the item it shows, and the image shown for it. */
    var mainItem: FeedItem? = null
    var coverImage: Image? = null

    /** Set once the user shared the item to a service in this session. */
    @Transient
    var wasShared: Boolean = false

    fun setShared() {
        wasShared = true
    }

    /** Whether the user wrote the item. */
    fun isAuthor(user: flipboard.service.User): Boolean = userid != null && userid != "0" && userid == user.userId

    /** A story of the app's own service (shared as its image as well as its link). */
    fun isFlipmagItem(): Boolean = service == "flipboard"

    /** A story of a plain feed (RSS). */
    fun isRssItem(): Boolean = service == "rss"

    /** The address of the AMP version of the item's page, when the server names one. */
    var sourceAMPURL: String? = null

    /** Whether the item's page has an AMP version: the detail view loads that one. */
    val isAMP: Boolean
        get() = sourceAMPURL != null

    /** The service the item's likes go to: its own, the app's when it has none. */
    fun socialServiceName(): String = service ?: "flipboard"

    /** Whether a like of the item can be taken back on the service. */
    fun canUnlike(service: ConfigService): Boolean = service.supportsUnlike

    val isSidebar: Boolean
        get() = isType("sidebar")

    val isActivityItem: Boolean
        get() = isType("activity")

    val isStatus: Boolean
        get() = isType("status")

    val isPost: Boolean
        get() = isType("post")

    val isVideo: Boolean
        get() = isType("video")

    val isImage: Boolean
        get() = isType("image")

    val isAudio: Boolean
        get() = isType("audio")

    /** A link to a section (shared as the section, not as a story). */
    val isSection: Boolean
        get() = isType("section")

    /** Likes and comments are kept under this id. */
    val itemActivityId: String?
        get() = socialId ?: id

    /** The item shown and acted on: for an activity, the item it is about. */
    val primaryItem: FeedItem
        get() = if (isActivityItem) refersTo ?: this else this

    /** The item's own image, else its primary item's, else the first child's. */
    val availableImage: Image?
        get() = image
                ?: primaryItem.takeIf { it !== this }?.availableImage
                ?: items?.firstNotNullOfOrNull { it.availableImage }

    /** The excerpt as plain text on one line, without markup. */
    var strippedExcerptText: String?
        set(value) {
            excerptText = value
        }
        get() {
            val excerpt = excerptText ?: return null
            var stripped = strippedExcerptCache
            if (stripped == null) {
                stripped = stripHtml(excerpt).replace(Regex("\\s+"), " ").trim()
                strippedExcerptCache = stripped
            }
            return stripped
        }

    fun isType(type: String): Boolean = this.type == type

    /** The group (franchise) the item was laid out in, set by the page grouper. */
    val parentGroup: FeedItem?
        get() = parentGroupItem

    fun setParentGroup(group: FeedItem?) {
        parentGroupItem = group
    }

    fun isRateMe(): Boolean = isType(TYPE_RATE_ME)

    /** A native ad: an ad item that shows another item. */
    val isNativeAd: Boolean
        get() = flintAd != null && refersTo != null

    /** The host name of the item's source, without "www.". */
    val sourceDomain: String?
        get() = sourceURL?.let { android.net.Uri.parse(it).host?.removePrefix("www.") }

    /** The title on one line, without markup. */
    val strippedTitle: String?
        get() = title?.let { stripHtml(it).replace(Regex("\\s+"), " ").trim() }

    fun hasImage(): Boolean = availableImage != null

    /** Up to max images of the item (its own, then its children's) that can be cropped to a tile. */
    fun getCroppableImages(max: Int): List<Image> =
            (listOfNotNull(image) + (images ?: emptyList()) + (items ?: emptyList()).mapNotNull { it.image })
                    .distinct().filter { !it.isGraphic() }.take(max)

    /** The video to play inline: the item itself or its first child with an H.264 stream. */
    val inlineH264VideoItem: FeedItem?
        get() = if (isVideo && h264URL != null) this else items?.firstOrNull { it.isVideo && it.h264URL != null }

    /** As [inlineH264VideoItem], a YouTube video also counting. */
    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineH264VideoItem ?: if (isVideo && youtubeId != null) this else items?.firstOrNull { it.isVideo && it.youtubeId != null }

    /** True for the item that ends a section's stream. */
    fun getEOS(): Boolean = EOS

    /** The text of a status item without markup, or null when it has none. */
    fun getPlainText(): String? {
        val body = text ?: return null
        var plain = plainTextCache
        if (plain == null) {
            plain = stripHtml(body).trim()
            plainTextCache = plain
        }
        return plain
    }

    /** The original of a reshared item; the item itself when it shares nothing. */
    fun findOriginal(): FeedItem {
        var item = this
        while (true) {
            item = item.refersTo ?: break
        }
        return item
    }

    /**
     * A hash of what the server sent, so the server can tell whether the client already holds the
     * current version of the item: java.util.Objects.hash(id, type, title, sourceURL, imageUrl).
     */
    fun getHashCode(): Int = Objects.hash(id, type, title, sourceURL, imageUrl)

    /** Replaces the item's commentary; with notify, observers are told about it. */
    fun setNewCommentary(newCommentary: CommentaryResult.Item, notify: Boolean = true) {
        commentary = newCommentary
        commentaryTime = System.currentTimeMillis()
        if (notify) {
            for (observer in commentaryObservers) {
                observer.onCommentaryChanged(this)
            }
        }
    }

    /**
     * Whether the item's social activity should be asked for at now: it has an activity id and
     * its commentary was never fetched, or is older than the seconds its ttl allows.
     */
    fun shouldFetchActivity(now: Long): Boolean =
            itemActivityId != null && (commentaryTime == 0L || now - commentaryTime >= commentary.ttl * 1000L)

    /** A magazine or a section shown as an item of a feed. */
    fun isMagazineOrSectionLink(): Boolean = isType("magazine") || isType("section")

    fun hasImages(): Boolean = image != null || !images.isNullOrEmpty()

    /** Fills itemSections, when the server sent none, with the author's and the "more stories" sections. */
    fun populateSectionLinksIfNull() {
        if (itemSections == null) {
            itemSections = listOfNotNull(profileSectionLink, moreStoriesSectionLink)
        }
    }

    fun addObserver(observer: CommentaryChangedObserver) {
        commentaryObservers.addIfAbsent(observer)
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        commentaryObservers.remove(observer)
    }

    override fun toString(): String = "FeedItem[id=$id, type=$type, title=$title]"

    /** Told when an item's commentary is replaced. */
    interface CommentaryChangedObserver {
        fun onCommentaryChanged(feedItem: FeedItem)
    }

    constructor()

    constructor(type: String) {
        this.type = type
    }

    /** An item that stands for a section (to flip or share the section itself). */
    constructor(link: FeedSectionLink) {
        type = TYPE_SECTION
        remoteid = link.remoteid
        title = link.title
        sourceURL = link.sourceURL
        section = FeedSection().also {
            it.remoteid = link.remoteid
            it.title = link.title
        }
    }

    companion object {
        const val TYPE_UNKNOWN = "unknown"
        const val TYPE_SECTION = "section"
        const val TYPE_RATE_ME = "rateMe"

        @Suppress("DEPRECATION")
        private fun stripHtml(html: String): String = Html.fromHtml(html).toString()
    }
}
