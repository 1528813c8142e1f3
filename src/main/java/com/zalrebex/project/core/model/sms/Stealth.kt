package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.utils.StealthTimeEnum

/** The stealth mode of one chat: its row id and how long its messages stay. */
class Stealth(var conversationJid: String = "", var stealthDuration: StealthTimeEnum = StealthTimeEnum.OFF) {
    var stealthId: Long = -1
}
