/*
 * Builds the User from the stored uid, or "0" if none, printing both uid and udid.
 */
package flipboard.service

internal object UserIdProvider: () -> User {
    override fun invoke(): User {
        val userId = FlipboardManager.preferences.getString("uid", null)
        println("Uid is $userId, udid is ${FlipboardManager.preferences.getString("udid", null)}")
        return User(userId ?: "0")
    }
}
