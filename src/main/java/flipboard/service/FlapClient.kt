package flipboard.service

/**
 * Second name of [FlapRequests], whose `client` makes the Retrofit calls.
 */
typealias FlapClient = FlapRequests
