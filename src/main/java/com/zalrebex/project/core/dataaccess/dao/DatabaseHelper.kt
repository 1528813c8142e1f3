/*
 * Opens the app's SQLite database through one cached SQLiteOpenHelper and gives the DAOs a new
 * ZSQLiteDatabase wrapper for each read or write. On each call, open checks that the database file
 * is still on disk. When the file is gone, the old helper is closed and a new one is built, and
 * its onCreate runs every statement in TABLES, so the tables come back empty. A failure while
 * opening turns into null, which the DAOs take as a reason to skip the call.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.database.ZSQLiteDatabase

/**
 * The app's SQLite database ("zangi.db"): the tables of the conversations, messages, groups, profiles, mutes,
 * stealth and capture settings, recents and notifications, the block list and the favourite contacts. Deleted on
 * sign-out with the rest of the user's data.
 */
object DatabaseHelper {
    /**
     * The file name in the app's database folder; open checks for this file to decide whether the
     * cached helper can still be used.
     */
    private const val NAME = "zangi.db"
    /**
     * The schema version that SQLiteOpenHelper stores in the file and compares when it opens it.
     */
    private const val VERSION = 1

    /** CREATE statements of every table; the column names are the ones the DAOs read and write. */
    private val TABLES = listOf(
        "CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, c_conversation_jid TEXT, " +
            "c_conversation_email TEXT, c_incomplete_text TEXT, c_reply_message_id TEXT, c_edit_message_id TEXT, c_background TEXT, " +
            "c_last_message_id TEXT, c_last_update_date INTEGER DEFAULT 0, c_group_id INTEGER, c_conv_pinned INTEGER DEFAULT 0, " +
            "c_conv_pin_date INTEGER DEFAULT 0, is_outgoing_sms INTEGER DEFAULT 0, c_conversation_last_message TEXT NOT NULL DEFAULT '', " +
            "table_conv_is_notify_screen_rec INTEGER DEFAULT 0, TABLE_CONVERSATION_STEALTH_ID INTEGER DEFAULT -1, " +
            "TABLE_CONVERSATION_PREVENT_CAPTURE_ID INTEGER DEFAULT -1, TABLE_CONVERSATION_LAST_REACTION_ID TEXT, " +
            "TABLE_CONVERSATION_SERVER INTEGER DEFAULT 0, c_conversation_unread_messages_count INTEGER DEFAULT 0)",
        "CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_group_uid TEXT UNIQUE, g_group_name TEXT, g_group_members TEXT)",
        "CREATE TABLE message (message_id TEXT PRIMARY KEY, message_chat TEXT, message_from TEXT, message_to TEXT, " +
            "message_email TEXT, message_type TEXT, message_text TEXT, message_info TEXT, message_extra TEXT, message_file_path TEXT, " +
            "message_time INTEGER DEFAULT 0, message_status INTEGER DEFAULT 0, message_rel TEXT, message_incoming INTEGER DEFAULT 0, " +
            "message_group INTEGER DEFAULT 0)",
        "CREATE TABLE user_profile (id TEXT PRIMARY KEY, profile_first_name TEXT, profile_last_name TEXT, profile_img TEXT, " +
            "profile_state INTEGER DEFAULT 0)",
        "CREATE TABLE mute_items (mute_item_strid TEXT PRIMARY KEY, mute_item_until INTEGER DEFAULT 0)",
        "CREATE TABLE TABLE_STEALTH (TABLE_STEALTH_ID INTEGER PRIMARY KEY AUTOINCREMENT, TABLE_STEALTH_CONVERSATION_JID TEXT UNIQUE, " +
            "TABLE_STEALTH_DURATION INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE TABLE_PREVENT_CAPTURE (TABLE_PREVENT_CAPTURE_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "TABLE_PREVENT_CAPTURE_CONVERSATION_JID TEXT UNIQUE)",
        "CREATE TABLE t_contact_number (cn_id INTEGER PRIMARY KEY AUTOINCREMENT, cn_full_number TEXT, cn_email TEXT, " +
            "cn_is_zangi INTEGER DEFAULT 0, cn_synced INTEGER DEFAULT 1, cn_contact_identifire TEXT)",
        "CREATE TABLE recent (recent_id INTEGER PRIMARY KEY AUTOINCREMENT, recent_number TEXT NOT NULL, recent_email TEXT, " +
            "recent_status INTEGER NOT NULL, recent_date INTEGER NOT NULL, recent_end_time INTEGER NOT NULL DEFAULT 0, " +
            "recent_call_id TEXT, recent_is_conference INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE ZNotification (tableZNotificationId INTEGER PRIMARY KEY AUTOINCREMENT, tableZNotificationMsgId TEXT, " +
            "tableZNotificationFrom TEXT, tableZNotificationType INTEGER NOT NULL DEFAULT 0, tableZNotificationMsg TEXT, " +
            "tableZNotificationStealthTime INTEGER NOT NULL DEFAULT 0, tableZNotificationTime INTEGER NOT NULL DEFAULT 0, " +
            "tableZNotificationRel TEXT, tableZNotificationIsGroup INTEGER NOT NULL DEFAULT 0, tableZNotificationConversationId TEXT, " +
            "tableZNotificationName TEXT, tableZNotificationIsStealthModeOn INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE conversation_visibility_status (cvs_jid TEXT PRIMARY KEY, cvs_status INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE pinned_message (pm_message_id TEXT PRIMARY KEY, pm_chat TEXT, pm_type TEXT)",
        "CREATE TABLE block_number (bn_number TEXT PRIMARY KEY ON CONFLICT REPLACE, bn_ex_field TEXT)",
        "CREATE TABLE favorite_contact (fc_identifire TEXT PRIMARY KEY ON CONFLICT REPLACE)",
    )

    /**
     * The cached helper; only open reads and replaces it, while holding its lock.
     */
    private var helper: SQLiteOpenHelper? = null

    /**
     * Synchronized so that, for each caller, the check and the replacement of helper happen as one
     * step. Getting the database from the returned helper happens after the lock is released.
     */
    @Synchronized
    private fun open(): SQLiteOpenHelper {
        val context = MainApplication.mainContext
        val current = helper
        // Reuse needs both a cached helper and the file on disk. On the first call helper is null,
        // and after the file is removed exists() is false; in either case a new helper is built.
        if (current != null && context.getDatabasePath(NAME).exists()) return current
        // Closes the connection of the helper being dropped so it no longer holds the removed
        // file; on the first call current is null and nothing is closed.
        current?.close()
        return object : SQLiteOpenHelper(context, NAME, null, VERSION) {
            // Runs only when SQLiteOpenHelper finds no database in the file, and creates all
            // TABLES in list order.
            override fun onCreate(db: SQLiteDatabase) = TABLES.forEach { db.execSQL(it) }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.also { helper = it }
    }

    /**
     * Each get goes through open(), so a removed file is created again on the next read. An
     * exception while opening gives null, and callers then return empty results.
     */
    val readableDb: ZSQLiteDatabase?
        get() = try { ZSQLiteDatabase(open().readableDatabase) } catch (e: Exception) { null }

    /**
     * Works like readableDb but asks for a writable connection; callers skip the write when this
     * is null.
     */
    val writableDb: ZSQLiteDatabase?
        get() = try { ZSQLiteDatabase(open().writableDatabase) } catch (e: Exception) { null }
}
