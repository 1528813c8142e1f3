/*
 * Forwards cursor calls to the wrapped Android Cursor. A column index below zero, which
 * getColumnIndex gives for a column the query lacks, reads as null, 0 or a null value without
 * reaching the cursor.
 */
package com.zalrebex.project.core.dataaccess.cursor

import android.database.Cursor

/** A row cursor of the app's database: reads a query's rows by column. */
class ZCursor(private val cursor: Cursor) {
    fun moveToFirst(): Boolean = cursor.moveToFirst()
    fun moveToNext(): Boolean = cursor.moveToNext()
    fun getCount(): Int = cursor.count
    fun getColumnIndex(name: String): Int = cursor.getColumnIndex(name)
    fun getString(index: Int): String? = if (index < 0) null else cursor.getString(index)
    fun getLong(index: Int): Long = if (index < 0) 0 else cursor.getLong(index)
    fun getInt(index: Int): Int = if (index < 0) 0 else cursor.getInt(index)
    fun isNull(index: Int): Boolean = index < 0 || cursor.isNull(index)
    fun close() = cursor.close()
}
