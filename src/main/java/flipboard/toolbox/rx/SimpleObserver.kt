package flipboard.toolbox.rx

/**
 * Another name of [flipboard.toolbox.events.DefaultSubscriber]: override only the callbacks needed.
 */
typealias SimpleObserver<T> = flipboard.toolbox.events.DefaultSubscriber<T>
