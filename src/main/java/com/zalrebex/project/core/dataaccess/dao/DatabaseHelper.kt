package com.zalrebex.project.core.dataaccess.dao

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.database.ZSQLiteDatabase

/**
 * The app's SQLite database ("zangi.db"): the tables of the conversations, messages, groups, profiles, mutes,
 * stealth and capture settings, recents and notifications. Deleted on sign-out with the rest of the user's data.
 */
object DatabaseHelper {
    private const val NAME = "zangi.db"
    private const val VERSION = 1

    /** CREATE statements of every table; the column names are the ones the DAOs read and write. */
    private val TABLES = listOf<String>(
        "CREATE TABLE recent (recent_id INTEGER PRIMARY KEY AUTOINCREMENT, recent_number TEXT NOT NULL, recent_email TEXT, " +
            "recent_status INTEGER NOT NULL, recent_date INTEGER NOT NULL, recent_end_time INTEGER NOT NULL DEFAULT 0, " +
            "recent_call_id TEXT, recent_is_conference INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE ZNotification (tableZNotificationId INTEGER PRIMARY KEY AUTOINCREMENT, tableZNotificationMsgId TEXT, " +
            "tableZNotificationFrom TEXT, tableZNotificationType INTEGER NOT NULL DEFAULT 0, tableZNotificationMsg TEXT, " +
            "tableZNotificationStealthTime INTEGER NOT NULL DEFAULT 0, tableZNotificationTime INTEGER NOT NULL DEFAULT 0, " +
            "tableZNotificationRel TEXT, tableZNotificationIsGroup INTEGER NOT NULL DEFAULT 0, tableZNotificationConversationId TEXT, " +
            "tableZNotificationName TEXT, tableZNotificationIsStealthModeOn INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_group_uid TEXT UNIQUE, g_group_name TEXT)",
        "CREATE TABLE TABLE_STEALTH (TABLE_STEALTH_ID INTEGER PRIMARY KEY AUTOINCREMENT, TABLE_STEALTH_JID TEXT UNIQUE, " +
            "TABLE_STEALTH_DURATION INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE conversation_visibility_status (cvs_jid TEXT PRIMARY KEY, cvs_status INTEGER NOT NULL DEFAULT 0)",
    )

    private var helper: SQLiteOpenHelper? = null

    @Synchronized
    private fun open(): SQLiteOpenHelper {
        val context = MainApplication.mainContext
        val current = helper
        if (current != null && context.getDatabasePath(NAME).exists()) return current
        current?.close()
        return object : SQLiteOpenHelper(context, NAME, null, VERSION) {
            override fun onCreate(db: SQLiteDatabase) = TABLES.forEach { db.execSQL(it) }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.also { helper = it }
    }

    val readableDb: ZSQLiteDatabase?
        get() = try { ZSQLiteDatabase(open().readableDatabase) } catch (e: Exception) { null }

    val writableDb: ZSQLiteDatabase?
        get() = try { ZSQLiteDatabase(open().writableDatabase) } catch (e: Exception) { null }
}
