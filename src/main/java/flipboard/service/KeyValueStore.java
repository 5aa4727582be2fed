package flipboard.service;

/**
 * One operation on one table of the users database (users-v6.db), run by {@link #execute()}.
 */
public abstract class KeyValueStore {
    protected final String tableName;

    protected KeyValueStore(String tableName) {
        this.tableName = tableName;
    }

    public abstract void execute();

    /** Deletes this table's rows that match the where clause; returns how many. */
    protected int delete(String whereClause, String... args) {
        return SectionManager.db().delete(tableName, whereClause, args);
    }
}
