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

    /** Mutes the chat [jid] until [till] (ms; Long.MAX_VALUE for good), or unmutes it for 0. */
    fun setMute(jid: String, till: Long) {
        val db = DatabaseHelper.writableDb ?: return
        db.delete("mute_items", "mute_item_strid = ?", arrayOf(jid))
        if (till > 0) {
            val values = android.content.ContentValues()
            values.put("mute_item_strid", jid)
            values.put("mute_item_until", till)
            db.insert("mute_items", null, values)
        }
    }

    private var checkTimer: java.util.Timer? = null

    /** Checks once a minute whether the mute of [conversation] ran out, and tells the screens when it did. */
    fun startMuteCheckTimer(conversation: Conversation?) {
        stopMuteCheckTimer()
        conversation ?: return
        val mute = getMute(conversation) ?: return
        checkTimer = java.util.Timer().apply {
            schedule(object : java.util.TimerTask() {
                override fun run() {
                    if (mute.until in 1..System.currentTimeMillis()) {
                        stopMuteCheckTimer()
                        com.zalrebex.project.core.utils.NotificationCenter.postNotificationName(com.zalrebex.project.core.utils.NotificationCenter.NotificationType.MUTE_CHANGED, android.content.Intent()
                            .putExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TYPE", Mute.MuteType.ONE_HOUR).putExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TILL_WHEN", 0L))
                    }
                }
            }, 60_000L, 60_000L)
        }
    }

    fun stopMuteCheckTimer() {
        checkTimer?.cancel()
        checkTimer = null
    }

    companion object {
        private val instance = ZangiMuteService()

        @JvmStatic
        fun getInstance(): ZangiMuteService = instance
    }
}
