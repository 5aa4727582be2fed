package flipboard.util

import e.f_2

/**
 * The observable, running the action each time it is subscribed to, before its work starts.
 */
fun <T> doOnStart(observable: f_2<T>, action: () -> Unit): f_2<T> = f_2.wrap(observable.doOnSubscribe { action() })
