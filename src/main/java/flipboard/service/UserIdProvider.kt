package flipboard.service

internal object UserIdProvider: () -> SectionManager {
    override fun invoke(): SectionManager {
        val userId = FlipboardManager.getSharedPreferences2().getString("uid", null)
        println("Uid is $userId, udid is ${FlipboardManager.getSharedPreferences2().getString("udid", null)}")
        // When no uid is stored, the manager is created for user "0".
        return SectionManager(userId ?: "0")
    }
}
