/*
 * Merges fetched commentary into the feed items it was requested for, found by id, and refetches
 * the same pending items after a failure. Each retry passes this same instance, so the failure
 * count spans all attempts.
 */
package flipboard.service

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.MathUtil
import flipboard.toolbox.StringUtil
import flipboard.io.NetworkManager
import flipboard.util.Log2

class CommentaryCallback(
        val itemsById: HashMap<String, FeedItem>,
        val pendingItems: ArrayList<FeedItem>)
    : FlapApi.CommentaryCallback {
    /**
     * The first two failures may be retried; later ones are not.
     */
    private var retryCount = 0
    val callback: FlapApi.CommentaryCallback? = null

    override fun onSuccess(result: CommentaryResult?) {
        if (result != null && result.items != null) {
            for (resultItem in result.items) {
                val item = itemsById[resultItem.id]
                if (item == null) {
                    FlipboardManager.getLog().warn("Null item for %s", resultItem.id)
                    continue
                }
                // Lists are merged only when both exist; otherwise the fetched item is applied as
                // it came.
                if (item.commentary.commentary != null && resultItem.commentary != null) {
                    val previousComments = item.commentary.commentary
                    val newComments = resultItem.commentary
                    val combined = ArrayList<Commentary>()
                    combined.addAll(newComments)
                    // An old comment survives only if it is from twitter and no new comment has
                    // the same text; each kept one raises the count. Example: three new and two
                    // old twitter comments, one matching, give four comments and a count one
                    // higher.
                    for (comment in previousComments) {
                        if ("twitter" == comment.service) {
                            // check if already exist.
                            var found = false
                            for (newComment in newComments) {
                                // Empty text never matches, so an old twitter comment with empty
                                // text is always kept.
                                if (!(MathUtil.isStringEmpty(comment.text) || MathUtil.isStringEmpty(newComment.text)) && comment.text.equals(newComment.text)) {
                                    found = true
                                    break
                                }
                            }
                            if (!found) {
                                combined.add(comment)
                                resultItem.commentCount = resultItem.commentCount + 1
                            }

                        }
                    }
                    resultItem.commentary = combined
                }
                item.setNewCommentary(resultItem)
            }
        }
        callback?.onSuccess(result)
    }

    override fun onError(errorMessage: String) {
        Log2.getLogger().warn("Failed to get commentary: %s", errorMessage)

        retryCount++
        if (retryCount <= 2) {
            if (NetworkManager.isUnrestrictedNetwork) {
                Log2.getLogger().info("    retrying...")
                // Retried only on an unrestricted network, after a 2000 delay on the manager's
                // scheduler, with the same pending items.
                FlipboardManager.scheduleObservable(2000, Runnable { FlipboardManager.getInstance().fetchCommentary(FlipboardManager.getInstance().user, pendingItems, this) })
            }
        }

        callback?.onError(StringUtil.format("%s;retrying:%s", errorMessage, (retryCount <= 2)))
    }
}
