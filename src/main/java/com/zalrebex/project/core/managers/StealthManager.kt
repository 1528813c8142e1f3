/*
 * Turns a chat's stealth duration into its localized label, read through the app's main context; a
 * null chat or stealth setting reads as off.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.StealthTimeEnum

/** Texts of the stealth mode of chats. */
object StealthManager {
    /** How long messages of [conversation] stay, or "off". */
    fun getCurrentActiveTimeText(conversation: Conversation?): String {
        val duration = conversation?.stealth?.stealthDuration ?: StealthTimeEnum.OFF
        val context = MainApplication.mainContext
        // As the return value, this when has no else and must cover every StealthTimeEnum value,
        // so a new value needs a label here before the file compiles.
        return when (duration) {
            StealthTimeEnum.OFF -> context.getString(R.string.off)
            StealthTimeEnum.SECONDS_30 -> context.getString(R.string.stealth_30_seconds)
            StealthTimeEnum.MINUTE_1 -> context.getString(R.string.stealth_1_minute)
            StealthTimeEnum.HOUR_1 -> context.getString(R.string.stealth_1_hour)
            StealthTimeEnum.DAY_1 -> context.getString(R.string.stealth_1_day)
        }
    }
}
