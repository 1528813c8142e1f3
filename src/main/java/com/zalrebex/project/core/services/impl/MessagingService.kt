package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager

/** Times and ids of the messages the user sends. */
object MessagingService {
    private var lastTime = 0L

    /** The time of a new message in ms; never the same as the one before, so ids made from it stay unique. */
    @Synchronized
    fun timeForMessage(): Long {
        val now = System.currentTimeMillis()
        lastTime = if (now > lastTime) now else lastTime + 1
        return lastTime
    }

    /** The id of a message sent at [time]: the sender's number and the time. */
    fun msgIdForMessage(time: Long): String = "msgId" + (AppUserManager.getUserNumber() ?: "") + time

    /** Stores the changed [message] in place of the one with its id, together with its chat's copy. */
    fun updateMessageAndNotifyView(message: ZangiMessage) {
        ZangiMessagingService.getInstance().updateMessage(message)
    }

    /** Stores the changed [message] (one that belongs to no chat) in place of the one with its id. */
    fun updateMessageWithountConversationAndNotifyView(message: ZangiMessage) {
        ZangiMessagingService.getInstance().updateMessage(message)
    }
}
