package flipboard.service

class UserRowsDeleter

/**
 * A KeyValueStore that deletes the entries for user `sectionManager`
 * from a db table `table`
 * @param sectionManager
 * @param table
 */
internal constructor(private val sectionManager: SectionManager, private val table: String) : KeyValueStore(table) {

    override fun execute() {
        // Deletes only rows whose uid equals this user's id; the row count is logged.
        val effects = delete("uid = ?", *arrayOf(sectionManager.userId))
        FlipboardManager.getLog().debug("Deleted %d rows for user %s from table %s", effects, sectionManager, table)
    }
}
