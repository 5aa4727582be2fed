/*
 * Wraps a subscriber so a given action runs once, on the first item it receives, before the item
 * is passed on. It forwards completion, errors and items only while the child is still subscribed.
 */
package flipboard.util

import rx.Observable
import rx.Subscriber

/**
 * Permits executing an action on only the first item in a stream.
 */
class OperatorDoOnFirst<T>(private val action: (T) -> Unit) : Observable.Operator<T, T> {
    override fun call(originalSubscriber: Subscriber<in T>): Subscriber<in T> {
        // The child is also passed as the wrapped subscriber, so both share one subscription list
        // and unsubscribing either stops the other.
        return FirstItemSubscriber(originalSubscriber, originalSubscriber)
    }

    inner class FirstItemSubscriber(private val child: Subscriber<in T>, wrapped: Subscriber<in T>) : Subscriber<T>(wrapped) {
        /**
         * Held per subscriber, so each subscription runs the action on its own first item.
         */
        private var first = true

        override fun onCompleted() {
            if (!child.isUnsubscribed) {
                this.child.onCompleted()
            }
        }

        override fun onError(e: Throwable) {
            if (!child.isUnsubscribed) {
                this.child.onError(e)
            }
        }

        override fun onNext(item: T) {
            if (!child.isUnsubscribed) {
                if (first) {
                    first = false
                    // The flag is cleared before the action runs, so the action still fires only
                    // once even if it throws.
                    action.invoke(item)
                }
                this.child.onNext(item)
            }
        }
    }
}
