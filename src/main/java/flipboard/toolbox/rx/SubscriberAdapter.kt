package flipboard.toolbox.rx

/** Another name of [flipboard.toolbox.events.DefaultSubscriber]: a subscriber that only starts the work. */
typealias SubscriberAdapter<T> = flipboard.toolbox.events.DefaultSubscriber<T>
