/*
 * Reads a chat's messages together with their pin type by left-joining pinned_message onto
 * message, and keeps pinned_message in step when messages are deleted or pinned. Pin rows are
 * keyed by message id and hold the chat and the pin type's enum name, so unpinAll can select by
 * pm_chat and pm_type without reading message. A null id or a missing database makes each call
 * return empty or do nothing.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.sms.ZPinnedMessageType

/** The chat messages of the message table and their pins (pinned_message). */
object MessageDao {

    fun getMessages(jid: String?): List<ZangiMessage> {
        jid ?: return emptyList()
        val db = DatabaseHelper.readableDb ?: return emptyList()
        val messages = ArrayList<ZangiMessage>()
        // Ordering by message_time and then rowid keeps messages with the same time in insertion
        // order. The LEFT JOIN keeps unpinned messages, whose pm_type is then null.
        val c = db.rawQuery(
            "SELECT message.rowid AS message_row_id, message.*, pm_type FROM message LEFT JOIN pinned_message " +
                "ON pm_message_id = message_id WHERE message_chat = ? ORDER BY message_time, message.rowid",
            arrayOf(jid)
        ) ?: return messages
        try {
            while (c.moveToNext()) {
                val message = ZangiMessage(c)
                message.id = c.getLong(c.getColumnIndex("message_row_id"))
                // pm_type holds the ZPinnedMessageType name written by pin, and valueOf turns it
                // back into the enum.
                c.getString(c.getColumnIndex("pm_type"))?.let { message.pinnedType = ZPinnedMessageType.valueOf(it) }
                messages.add(message)
            }
        } finally {
            c.close()
        }
        return messages
    }

    fun deleteMessage(msgId: String?) {
        msgId ?: return
        val db = DatabaseHelper.writableDb ?: return
        db.delete("message", "message_id = ?", arrayOf(msgId))
        // The pin row is removed as well, so no pin outlives its message.
        db.delete("pinned_message", "pm_message_id = ?", arrayOf(msgId))
    }

    fun pin(message: ZangiMessage) {
        val msgId = message.msgId ?: return
        val values = ContentValues()
        values.put("pm_message_id", msgId)
        values.put("pm_chat", message.chat)
        values.put("pm_type", message.pinnedType.name)
        val db = DatabaseHelper.writableDb ?: return
        // Deleting before inserting makes a repeat pin replace the row and its type. pm_message_id
        // is the key, so a plain insert of an already pinned message would fail.
        db.delete("pinned_message", "pm_message_id = ?", arrayOf(msgId))
        db.insert("pinned_message", null, values)
    }

    fun unpin(msgId: String?) {
        msgId ?: return
        DatabaseHelper.writableDb?.delete("pinned_message", "pm_message_id = ?", arrayOf(msgId))
    }

    /** Takes off every pin of the chat [jid], or only those of [type]. */
    fun unpinAll(jid: String?, type: ZPinnedMessageType?) {
        jid ?: return
        val db = DatabaseHelper.writableDb ?: return
        if (type == null) {
            db.delete("pinned_message", "pm_chat = ?", arrayOf(jid))
        } else {
            db.delete("pinned_message", "pm_chat = ? AND pm_type = ?", arrayOf(jid, type.name))
        }
    }

    /** Every stored message of the chat [jid]. */
    fun getAllMessages(jid: String?): List<ZangiMessage> = getMessages(jid)

    /** How many images, videos and files the chat [jid] holds (voice messages left out). */
    fun getSharedMediaCountWithoutVoice(jid: String?): Int {
        jid ?: return 0
        val c = DatabaseHelper.readableDb?.rawQuery(
            "SELECT COUNT(*) AS media_count FROM message WHERE message_chat = ? AND message_type IN ('image', 'video', 'file')", arrayOf(jid)
        ) ?: return 0
        try {
            // COUNT(*) always yields one row, which holds 0 when the chat has no media.
            return if (c.moveToFirst()) c.getInt(c.getColumnIndex("media_count")) else 0
        } finally {
            c.close()
        }
    }
}
