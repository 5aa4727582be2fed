package flipboard.network

/**
 * Second name of [flipboard.json.ResponseConverterFactory], which does the work (reads the ad
 * server's answers into the app's models).
 */
typealias ConverterFactory = flipboard.json.ResponseConverterFactory
