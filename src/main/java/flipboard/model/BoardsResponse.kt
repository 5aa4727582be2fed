package flipboard.model

/**
 * The user's boards: for each, its board id, the feed's remote id and the topic it is built on.
 */
class BoardsResponse {
    var results: List<Board> = emptyList()

    class Board {
        var boardId: String? = null
        var remoteid: String? = null
        var title: String? = null
        var service: String? = null
        var rootTopic: TocSection? = null
    }
}
