package flipboard.toolbox.rx

/** Another name of [FlattenFunc]: for flatMap, emits the items of each list one by one. */
typealias FlattenIterable<T> = FlattenFunc<T>
