package flipboard.toolbox.rx

/**
 * A subscriber with nothing to do; another name of [flipboard.toolbox.events.DefaultSubscriber].
 */
typealias ObserverAdapter<T> = flipboard.toolbox.events.DefaultSubscriber<T>
