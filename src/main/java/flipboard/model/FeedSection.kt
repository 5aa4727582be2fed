package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * The description of a section that the server sends in a feed's "meta" item: what the TOC entry
 * shows (ids, titles, image, flags) and what the section's Meta keeps (logos, magazine settings,
 * display hints).
 */
class FeedSection {
    var remoteid: String? = null
    @field:SerializedName("private")
    var _private: Boolean = false
    var service: String? = null
    var isBlockingAuthor: Boolean = false
    var title: String? = null
    var description: String? = null
    var image: String? = null
    var userid: String? = null
    var feedType: String? = null
    var mastheadLogoLight: Image? = null
    var mastheadLogoDark: Image? = null
    var enumerated: Boolean = false
    var brick: Image? = null
    var magazineContributorsCanInviteOthers: Boolean = false
    var contentService: String? = null
    var shouldWaitForSidebar: Boolean = false
    var partnerId: String? = null
    var ecommerceCheckoutURL: String? = null
    var campaignTarget: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var magazineTarget: String? = null
    var magazineVisibility: String? = null
    var noContentDisplayStyle: String? = null
    /** A magazine's contributors other than its owner. */
    var contributors: List<Commentary>? = null
}
