package flipboard.model

/**
 * The user's account on one service (flipboard, twitter, ...), as the server describes it and as
 * the accounts table stores it. userid is the user's id on that service. subscriptionLevel is the
 * paid level for subscription services ("none", "all", "premium", ...). The accounts table of
 * older versions keeps only some of these in columns, so the rest may be null or zero.
 */
data class UserService(
        val email: String?,
        var name: String?,
        var profileImageUrl: String?,
        val profileBackgroundImageUrl: String?,
        var screenname: String?,
        val service: String?,
        val userid: String?,
        val subscriptionLevel: String?,
        var description: String?,
        val verified: Boolean,
        val lastUpdated: Long,
        val profileSection: FeedSectionLink?,
        val cookies: List<Map<String, Any>>?,
        val profileURL: String?,
        val isPrivate: Boolean,
        val subscriptionLevelDisplayName: String?,
        val serviceDisplayName: String?)
