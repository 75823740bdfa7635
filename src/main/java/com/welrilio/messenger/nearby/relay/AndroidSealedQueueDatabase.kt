/*
 * Opens one SQLite file per scope and purpose under the app's no-backup directory, applies
 * durability and size settings, and exposes it through the SealedQueueDatabase operations. All
 * setup finishes in the constructor before any call can run. Transaction and close share the
 * instance lock. Query returns each row as a plain list of Long, String, ByteArray or null.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File

internal class AndroidSealedQueueDatabase(
    context: Context,
    scope: SealedRelaySpool.Scope,
    purpose: Purpose = Purpose.SPOOL
) : SealedQueueDatabase {
    /**
     * Each purpose maps to its own file suffix, so the three stores for one scope never share a
     * file.
     */
    enum class Purpose { SPOOL, CREDENTIALS, INBOX }

    private val database: SQLiteDatabase
    init {
        val parent = File(context.noBackupFilesDir, "nearby-sealed-v2")
        // Construction fails if the directory neither exists nor can be created.
        check(parent.isDirectory || parent.mkdirs())
        val suffix = when (purpose) {
            Purpose.SPOOL -> ""
            Purpose.CREDENTIALS -> "-credentials"
            Purpose.INBOX -> "-inbox"
        }
        database = SQLiteDatabase.openOrCreateDatabase(
            File(parent, scope.key() + suffix + ".sqlite"),
            null
        )
        try {
            database.execSQL("PRAGMA synchronous=FULL")
            database.rawQuery("PRAGMA secure_delete=ON", null).use { cursor ->
                check(cursor.moveToFirst() && cursor.getInt(0) == 1)
            }
            // The page size is read rather than assumed, so the cap below stays a byte limit.
            val pageSize = database.rawQuery("PRAGMA page_size", null).use { cursor ->
                check(cursor.moveToFirst()); cursor.getInt(0)
            }
            // Caps the database file at 6 MiB.
            val maxPages = 6291456 / pageSize
            // Example: with 4096-byte pages the cap is 1536 pages. SQLite cannot set the limit
            // below the file's current size and reports that size instead, so a file already
            // larger fails the check.
            database.rawQuery("PRAGMA max_page_count=$maxPages", null).use { cursor ->
                check(cursor.moveToFirst() && cursor.getInt(0) <= maxPages)
            }
        } catch (failure: Throwable) {
            // Closes the handle before rethrowing so a failed setup does not leave it open.
            database.close()
            throw failure
        }
    }

    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls back.
     * Otherwise the block's value is returned after the commit in finally.
     */
    @Synchronized override fun <T> transaction(block: () -> T): T {
        database.beginTransaction()
        try {
            val result = block()
            database.setTransactionSuccessful()
            return result
        } finally { database.endTransaction() }
    }

    override fun exec(sql: String, args: List<Any?>) {
        database.execSQL(sealedQueueAndroidSql(sql), args.toTypedArray())
    }

    override fun query(sql: String, args: List<Any?>): List<List<Any?>> {
        // rawQuery binds only strings, so each argument is converted with toString, and null and
        // byte arrays are rejected up front.
        return database.rawQuery(sql, args.map {
            require(it !is ByteArray && it != null)
            it.toString()
        }.toTypedArray()).use { cursor ->
            val rows = ArrayList<List<Any?>>()
            while (cursor.moveToNext()) {
                rows.add((0 until cursor.columnCount).map { column ->
                    when (cursor.getType(column)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(column)
                        Cursor.FIELD_TYPE_STRING -> cursor.getString(column)
                        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(column)
                        else -> error("Unexpected sealed queue column")
                    }
                })
            }
            rows
        }
    }

    @Synchronized override fun close() { database.close() }
}
