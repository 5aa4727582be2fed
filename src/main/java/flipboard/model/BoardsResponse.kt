package flipboard.model

/**
 * The user's boards, each a TocSection with its board id, the feed's remote id and the topic it is
 * built on (rootTopic).
 */
class BoardsResponse {
    var results: List<TocSection> = emptyList()
}
