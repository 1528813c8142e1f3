package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.utils.StealthTimeEnum

/** The chats' stealth modes, in the table TABLE_STEALTH. */
object StealthDao {
    /** The stealth mode of the chat [jid]; null when it never had one. */
    fun getStealth(jid: String): Stealth? {
        val cursor = DatabaseHelper.readableDb?.rawQuery(
            "SELECT * FROM TABLE_STEALTH WHERE TABLE_STEALTH_JID = ?", arrayOf(jid)
        ) ?: return null
        try {
            if (!cursor.moveToFirst()) return null
            val stealth = Stealth(jid, StealthTimeEnum.fromSeconds(cursor.getLong(cursor.getColumnIndex("TABLE_STEALTH_DURATION"))))
            stealth.stealthId = cursor.getLong(cursor.getColumnIndex("TABLE_STEALTH_ID"))
            return stealth
        } finally {
            cursor.close()
        }
    }
}
