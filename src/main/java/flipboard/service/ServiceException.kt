package flipboard.service

/** The server refused a request because it needs the user's account on another service. */
class ServiceException(val service: String?, message: String?) : Exception(message)
