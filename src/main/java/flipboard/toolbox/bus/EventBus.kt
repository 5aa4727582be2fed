package flipboard.toolbox.bus

/**
 * Second name of [flipboard.toolbox.events.EventBus], which does the work.
 */
typealias EventBus<T> = flipboard.toolbox.events.EventBus<T>
