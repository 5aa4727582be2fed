package flipboard.toolbox.rx

/**
 * A subscriber that only starts the work: another name of
 * [flipboard.toolbox.events.DefaultSubscriber], which does the work.
 */
typealias ActionSubscriber<T> = flipboard.toolbox.events.DefaultSubscriber<T>
