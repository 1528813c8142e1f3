/*
 * Reads and writes the block list rows through DatabaseHelper. Each read opens its own cursor,
 * closes it in finally and turns each row into a ZangiBlockNumber with read. When no database can
 * be opened, reads give an empty list or null and writes do nothing.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import com.zalrebex.project.core.dataaccess.cursor.ZCursor
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber

/** The user's block list, in the table block_number. */
class BlockNumberDAO {

    val allBlockContacts: List<ZangiBlockNumber>
        get() {
            // A fresh cursor starts before the first row, so moveToNext in the loop visits every
            // row, starting with the first.
            val cursor = DatabaseHelper.readableDb?.rawQuery("SELECT * FROM block_number", null) ?: return emptyList()
            try {
                val list = ArrayList<ZangiBlockNumber>()
                while (cursor.moveToNext()) list.add(read(cursor))
                return list
            } finally {
                cursor.close()
            }
        }

    /** The entry of [number]; null when it is not blocked. */
    fun getGetBlockNumber(number: String?): ZangiBlockNumber? {
        number ?: return null
        val cursor = DatabaseHelper.readableDb?.rawQuery("SELECT * FROM block_number WHERE bn_number = ?", arrayOf(number)) ?: return null
        try {
            return if (cursor.moveToFirst()) read(cursor) else null
        } finally {
            cursor.close()
        }
    }

    fun saveZangiBlockNumber(number: ZangiBlockNumber) {
        val values = ContentValues()
        values.put("bn_number", number.blockedNumber)
        values.put("bn_ex_field", number.blockedExField)
        // bn_number is the key and replaces on conflict, so saving a number that is already
        // blocked overwrites its bn_ex_field instead of adding a second row.
        DatabaseHelper.writableDb?.insert("block_number", null, values)
    }

    fun delete(number: String?) {
        number ?: return
        DatabaseHelper.writableDb?.delete("block_number", "bn_number = ?", arrayOf(number))
    }

    fun deleteAll() {
        DatabaseHelper.writableDb?.delete("block_number", null, null)
    }

    private fun read(cursor: ZCursor) = ZangiBlockNumber().apply {
        blockedNumber = cursor.getString(cursor.getColumnIndex("bn_number"))
        blockedExField = cursor.getString(cursor.getColumnIndex("bn_ex_field"))
    }
}
