package flipboard.service;

import android.database.Cursor;

/**
 * The current row of a users-database query, read by column name. A column the row does not
 * have reads as 0 or null.
 */
public final class DatabaseRow {
    private final Cursor cursor;

    public DatabaseRow(Cursor cursor) {
        this.cursor = cursor;
    }

    public int getInt(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    public byte[] getBytes(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getBlob(index);
    }

    public String getString(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
