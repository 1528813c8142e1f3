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
