package flipboard.service;

/**
 * A model kept as one row of a users-database table.
 */
public interface Persistable {
    /** Its row id; 0 when it has no row. */
    int getPersistentId();

    String getTableName();
}
