/*
 * Forwards each call unchanged to the wrapped SQLiteDatabase and wraps query results in ZCursor,
 * so the DAOs read columns through ZCursor's index checks. insert gives the new row id or -1, and
 * update and delete give the number of rows changed.
 */
package com.zalrebex.project.core.dataaccess.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.project.core.dataaccess.cursor.ZCursor

/** The app's open SQLite database, answering rows as ZCursor. */
class ZSQLiteDatabase(private val db: SQLiteDatabase) {
    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = db.insert(table, nullColumnHack, values)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int = db.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = db.delete(table, whereClause, whereArgs)

    fun query(table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?): ZCursor? =
        ZCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy))

    /**
     * Runs the SQL as given, binding selectionArgs in order to its ? placeholders.
     */
    fun rawQuery(sql: String, selectionArgs: Array<String>?): ZCursor? = ZCursor(db.rawQuery(sql, selectionArgs))

    fun execSQL(sql: String) = db.execSQL(sql)
}
