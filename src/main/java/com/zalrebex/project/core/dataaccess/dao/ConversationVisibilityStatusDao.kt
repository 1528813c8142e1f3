package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues

/** Whether a chat is hidden: [visibilityStatus] 0 visible, else hidden. */
class ConversationVisibilityStatus(val conversationJid: String, val visibilityStatus: Int)

/** The chats' visibility, in the table conversation_visibility_status. */
object ConversationVisibilityStatusDao {
    /** The visibility of the chat [jid]; null when it was never set. */
    fun get(jid: String?): ConversationVisibilityStatus? {
        jid ?: return null
        val cursor = DatabaseHelper.readableDb?.rawQuery(
            "SELECT * FROM conversation_visibility_status WHERE cvs_jid = ?", arrayOf(jid)
        ) ?: return null
        try {
            if (!cursor.moveToFirst()) return null
            return ConversationVisibilityStatus(jid, cursor.getInt(cursor.getColumnIndex("cvs_status")))
        } finally {
            cursor.close()
        }
    }

    /** Stores [status] for the chat [jid] (0 visible, else hidden). */
    fun set(jid: String?, status: Int) {
        jid ?: return
        val values = ContentValues()
        values.put("cvs_jid", jid)
        values.put("cvs_status", status)
        val db = DatabaseHelper.writableDb ?: return
        if (db.update("conversation_visibility_status", values, "cvs_jid = ?", arrayOf(jid)) == 0) {
            db.insert("conversation_visibility_status", null, values)
        }
    }
}
