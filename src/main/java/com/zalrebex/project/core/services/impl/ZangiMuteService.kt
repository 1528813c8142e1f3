package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.Conversation

/** The muted chats (mute_items). */
class ZangiMuteService private constructor() {

    /** The mute whose id begins [conversation]'s jid, as the chats query joins it; null when the chat is not muted. */
    fun getMute(conversation: Conversation): Mute? {
        val db = DatabaseHelper.readableDb ?: return null
        val c = db.rawQuery("SELECT * FROM mute_items WHERE ? LIKE mute_item_strid || '%'", arrayOf(conversation.conversationId))
        try {
            return if (c != null && c.moveToFirst()) Mute(c) else null
        } finally {
            c?.close()
        }
    }

    companion object {
        private val instance = ZangiMuteService()

        @JvmStatic
        fun getInstance(): ZangiMuteService = instance
    }
}
