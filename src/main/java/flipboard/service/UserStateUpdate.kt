package flipboard.service

/**
 * What one feed request learned about the user's state: a newer state revision, or a new user id.
 */
class UserStateUpdate {
    var revision = 0
    var newUserId = false
}
