/*
 * Builds the SQLite helper for the user database, which holds magazines, accounts, sections and
 * per-user state. New installs get all four tables at once; older files are brought to schema
 * version 10 by one upgrade branch chosen from their stored version.
 */
package flipboard.service

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Log2

internal class MagazinesDbFactory(private val manager: FlipboardManager) : () -> SQLiteOpenHelper {
    override fun invoke(): SQLiteOpenHelper {
        val appContext = FlipboardManager.appContext
        // Column list for the magazines table, shared so that creation and the upgrade steps make
        // the same table; it lacks the CREATE keywords so each caller can add IF NOT EXISTS or
        // not.
        val table = "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)"

        // Version 10 is the current schema; SQLiteOpenHelper calls onCreate for a missing file and
        // onUpgrade when the stored version is lower, both inside a transaction.
        return object : SQLiteOpenHelper(appContext, "users-v6.db", null, 10) {
            /**
             * Creates the four tables of the current schema; no boards table is made here.
             */
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE "+table)
                db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
                db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
                db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // A Kotlin when runs one branch only, with no fall-through, so each branch holds
                // every step from its version to 10, and a new step has to be added to all of
                // them. newVersion is not consulted.
                when (oldVersion) {
                    // Before version 4 the tables had none of the columns that the steps below
                    // add to, so they are made anew; the server gives the user's data again.
                    1, 2, 3 -> {
                        // boards is dropped as well, though onCreate does not make it.
                        for (t in arrayOf("magazines", "accounts", "sections", "userstate", "boards")) {
                            db.execSQL("DROP TABLE IF EXISTS " + t)
                        }
                        onCreate(db)
                    }
                    // Versions 8 and 9 differ from 10 only by the boards table.
                    9 -> db.execSQL("DROP TABLE IF EXISTS boards")
                    8 -> db.execSQL("DROP TABLE IF EXISTS boards")
                    // Version 7 still lacks the magazines table.
                    7 -> {
                        // A failure to create the magazines table is logged and reported as a
                        // usage event, and the upgrade goes on to drop boards.
                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                            Log2.getLogger().info("Added magazines table")
                        } catch (e: SQLException) {
                            Log2.getLogger().error("Error adding the magazines table")
                            FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // Version 6 also lacks the accounts descriptor column; an ALTER failure here
                    // is not caught and aborts the upgrade.
                    6 -> {
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log2.getLogger().info("Added descriptor to accounts")

                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                            Log2.getLogger().info("Added magazines table")
                        } catch (e: SQLException) {
                            Log2.getLogger().error("Error adding the magazines table")
                            FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // Version 5 lacks the descriptor columns on both sections and accounts.
                    5 -> {
                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log2.getLogger().info("Added descriptor to sections")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log2.getLogger().info("Added descriptor to accounts")

                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                            Log2.getLogger().info("Added magazines table")
                        } catch (e: SQLException) {
                            Log2.getLogger().error("Error adding the magazines table")
                            FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                    // Version 4, the oldest kept in place, lacks metaData and descriptor on both
                    // tables; the metaData columns are added first, then the same steps as for
                    // version 5.
                    4 -> {
                        db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                        Log2.getLogger().info("Added metaData BLOBs to accounts and sections")

                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log2.getLogger().info("Added descriptor to sections")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log2.getLogger().info("Added descriptor to accounts")

                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                            Log2.getLogger().info("Added magazines table")
                        } catch (e: SQLException) {
                            Log2.getLogger().error("Error adding the magazines table")
                            FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }
                }
            }
        }
    }
}
