/*
 * Keeps a viewing history of threads in a local SQLite database, capped at MAX_RECORDS rows. init
 * must run before any other call, because every method uses the lateinit db handle it opens.
 * record, getAll, remove and clear are synchronized on the object, so their statements never
 * interleave. record replaces any earlier row for the same plugin and thread, so each pair appears
 * once and moves to the top of getAll's newest-first list. Database errors are caught and dropped:
 * reads come back empty and writes are skipped.
 */
package com.renvovik.app.core.util

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HistoryManager {

    private const val MAX_RECORDS = 200
    private lateinit var db: SQLiteDatabase

    fun init(context: Context) {
        // The application context keeps the helper from holding an activity, and calling init
        // again replaces the handle.
        db = Helper(context.applicationContext).writableDatabase
    }

    @Synchronized
    fun record(pluginId: String, tid: String, title: String, author: String) {
        // Rows with an empty thread id or a blank title are never stored.
        if (tid.isEmpty() || title.isBlank()) return
        try {
            // Delete existing entry for same thread (dedup)
            db.delete("history", "plugin_id=? AND tid=?", arrayOf(pluginId, tid))
            // Insert new entry
            val cv = ContentValues().apply {
                put("plugin_id", pluginId)
                put("tid", tid)
                put("title", title)
                put("author", author)
                // This wall-clock time in milliseconds sets both the display order and which rows
                // are trimmed.
                put("view_time", System.currentTimeMillis())
            }
            db.insert("history", null, cv)
            // Trim excess
            val count = DatabaseUtils.queryNumEntries(db, "history")
            // Example: an insert that leaves 203 rows gives a limit of 3, so the three oldest rows
            // by view_time are deleted and 200 remain.
            if (count > MAX_RECORDS) {
                db.execSQL(
                    "DELETE FROM history WHERE _id IN (SELECT _id FROM history ORDER BY view_time ASC LIMIT ?)",
                    arrayOf<Any>(count - MAX_RECORDS)
                )
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    fun getAll(): List<HistoryEntry> {
        val list = mutableListOf<HistoryEntry>()
        try {
            db.rawQuery(
                "SELECT _id, plugin_id, tid, title, author, view_time FROM history ORDER BY view_time DESC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    list.add(
                        HistoryEntry(
                            id = c.getLong(0),
                            pluginId = c.getString(1),
                            tid = c.getString(2),
                            title = c.getString(3),
                            author = c.getString(4),
                            viewTime = c.getLong(5)
                        )
                    )
                }
            }
        } catch (_: Exception) {}
        // If the query fails partway, the rows read so far are returned.
        return list
    }

    @Synchronized
    fun remove(id: Long) {
        try {
            db.delete("history", "_id=?", arrayOf(id.toString()))
        } catch (_: Exception) {}
    }

    @Synchronized
    fun clear() {
        try {
            db.delete("history", null, null)
        } catch (_: Exception) {}
    }

    fun formatTime(millis: Long): String {
        return try {
            // A fresh formatter is built on each call, so callers share no formatter state.
            SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault()).format(Date(millis))
        } catch (_: Exception) { "" }
    }

    /**
     * Schema version 1; onUpgrade is empty, so raising the version keeps the existing table
     * unchanged.
     */
    private class Helper(ctx: Context) : SQLiteOpenHelper(ctx, "renvovik_history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS history (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "plugin_id TEXT NOT NULL, " +
                "tid TEXT NOT NULL, " +
                "title TEXT NOT NULL, " +
                "author TEXT NOT NULL DEFAULT '', " +
                "view_time INTEGER NOT NULL" +
                ")"
            )
            // This index on (plugin_id, tid) serves the duplicate delete in record.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_history_pt ON history(plugin_id, tid)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
