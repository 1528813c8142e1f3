package com.zalrebex.project.core.model.sms

import android.content.ContentValues
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper

/** The TABLE_STEALTH rows: the chats whose stealth mode is set, one row per chat. */
object StealthDao {

    /** Stores [stealth] for its chat (replacing that chat's row) and gives it its row id. */
    fun insertOrUpdateStealth(stealth: Stealth?) {
        stealth ?: return
        val db = DatabaseHelper.writableDb ?: return
        val values = ContentValues()
        values.put("TABLE_STEALTH_CONVERSATION_JID", stealth.conversationJid)
        values.put("TABLE_STEALTH_DURATION", stealth.stealthDuration.seconds)
        db.delete("TABLE_STEALTH", "TABLE_STEALTH_CONVERSATION_JID = ?", arrayOf(stealth.conversationJid ?: ""))
        stealth.stealthId = db.insert("TABLE_STEALTH", null, values)
    }

    /** Removes the stealth row of the chat [conversationId]. */
    fun deleteStealth(conversationId: String) {
        DatabaseHelper.writableDb?.delete("TABLE_STEALTH", "TABLE_STEALTH_CONVERSATION_JID = ?", arrayOf(conversationId))
    }

    /** The stealth mode of the chat [jid]; null when it never had one. */
    fun getStealth(jid: String): Stealth? {
        val cursor = DatabaseHelper.readableDb?.rawQuery(
            "SELECT * FROM TABLE_STEALTH WHERE TABLE_STEALTH_CONVERSATION_JID = ?", arrayOf(jid)
        ) ?: return null
        try {
            return if (cursor.moveToFirst()) Stealth(cursor) else null
        } finally {
            cursor.close()
        }
    }
}
