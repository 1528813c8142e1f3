package com.zalrebex.project.core.model.sms

import android.content.ContentValues
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper

/** The TABLE_PREVENT_CAPTURE rows: the chats protected from screen capture, one row per chat. */
object PreventCaptureDao {

    /** Stores [preventCapture] for its chat (replacing that chat's row) and gives it its row id. */
    fun insertOrUpdatePreventCapture(preventCapture: PreventCapture?) {
        preventCapture ?: return
        val db = DatabaseHelper.writableDb ?: return
        val values = ContentValues()
        values.put("TABLE_PREVENT_CAPTURE_CONVERSATION_JID", preventCapture.conversationJid)
        db.delete("TABLE_PREVENT_CAPTURE", "TABLE_PREVENT_CAPTURE_CONVERSATION_JID = ?", arrayOf(preventCapture.conversationJid ?: ""))
        preventCapture.preventCaptureId = db.insert("TABLE_PREVENT_CAPTURE", null, values)
    }

    /** Removes the prevent-capture row of the chat [conversationId]. */
    fun deletePreventCapture(conversationId: String) {
        DatabaseHelper.writableDb?.delete("TABLE_PREVENT_CAPTURE", "TABLE_PREVENT_CAPTURE_CONVERSATION_JID = ?", arrayOf(conversationId))
    }
}
