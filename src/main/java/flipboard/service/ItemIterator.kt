package flipboard.service

import flipboard.model.FeedItem
import rx.Emitter
import rx.functions.Action1
import java.io.Closeable

/**
 * Emits the items of a feed stream as they are parsed, then completes. A parse error ends the
 * stream with that error. The parser is closed either way.
 */
class ItemIterator(private val items: Iterator<FeedItem?>) : Action1<Emitter<FeedItem>> {
    override fun call(emitter: Emitter<FeedItem>) {
        try {
            while (items.hasNext()) {
                emitter.onNext(items.next())
            }
            emitter.onCompleted()
        } catch (e: Exception) {
            emitter.onError(e)
        } finally {
            (items as? Closeable)?.close()
        }
    }
}
