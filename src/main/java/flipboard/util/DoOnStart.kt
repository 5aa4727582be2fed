package flipboard.util

import rx.Observable

/**
 * The observable, running the action each time it is subscribed to, before its work starts.
 */
fun <T> doOnStart(observable: Observable<T>, action: () -> Unit): Observable<T> = observable.doOnSubscribe { action() }
