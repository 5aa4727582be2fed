package flipboard.toolbox.rx

/**
 * Second name of [flipboard.toolbox.events.DefaultSubscriber], which does the work.
 */
typealias DefaultSubscriber<T> = flipboard.toolbox.events.DefaultSubscriber<T>
