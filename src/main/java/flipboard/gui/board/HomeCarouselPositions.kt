package flipboard.gui.board

/** The fixed pages of the home carousel: the profile first, cover stories next, then each favorite. */
const val PROFILE_POSITION = 0
const val COVER_STORIES_POSITION = 1

internal const val headerPosition = PROFILE_POSITION
internal const val coverStoriesPosition = COVER_STORIES_POSITION

/** The home intent's extras, and the targets that SECTION_TARGET names. */
internal const val NAV_FROM = "flipboard_nav_from"
internal const val SECTION_TARGET = "home_section_target"
internal const val SECTION_ID = "home_section_id"
internal const val NOTIFICATIONS = "notifications"
internal const val HEADER = "header"
internal const val SECTION = "section"
internal const val LAST_PAGE = "last_page"

/** The home carousel's log. */
internal val log: flipboard.util.Log2 = flipboard.util.Log2.create("home_carousel")

/** elapsedRealtime when the home last asked for the favorites again; at first long ago, so the first home asks. */
internal var lastCheck = Long.MIN_VALUE / 2
