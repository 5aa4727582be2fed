package flipboard.io

import flipboard.toolbox.persist.MemoryBackedPersister

internal object FavoritesCache {
    /**
     * Must stay lazy: cacheName is declared below and would still be null if this ran during
     * object initialization.
     */
    val userPersister: MemoryBackedPersister by lazy { MemoryBackedPersister(cacheName) }

    // Cache for storing the favorites data
    val cacheName = "user-data-cache"

    // the key under which the favorites are stored
    val favoritesKey = "favorites"

    // the key under which the user's favorites version is stored
    val versionKey = "version"
}
