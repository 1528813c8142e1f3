/*
 * Keeps favourites as a set of identifire rows: set adds or deletes one row, and getAll reads them
 * all into a set. Without a database, getAll is empty and set does nothing.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues

/** The ids (in the phone's contacts) of the user's favourite contacts, in the table favorite_contact. */
object FavoriteContactDao {

    fun getAll(): Set<String> {
        val cursor = DatabaseHelper.readableDb?.rawQuery("SELECT fc_identifire FROM favorite_contact", null) ?: return emptySet()
        try {
            val ids = HashSet<String>()
            while (cursor.moveToNext()) cursor.getString(0)?.let { ids.add(it) }
            return ids
        } finally {
            cursor.close()
        }
    }

    fun set(identifire: String?, favorite: Boolean) {
        identifire ?: return
        val db = DatabaseHelper.writableDb ?: return
        if (favorite) {
            // fc_identifire replaces on conflict, so marking the same favourite twice leaves one
            // row.
            db.insert("favorite_contact", null, ContentValues().apply { put("fc_identifire", identifire) })
        } else {
            db.delete("favorite_contact", "fc_identifire = ?", arrayOf(identifire))
        }
    }
}
