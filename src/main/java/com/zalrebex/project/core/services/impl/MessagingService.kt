package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.UserLastActivity.LastActivityState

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

    /** Tells the peer of the chat [jid] to clear its copy of the chat too (a clear_chat message over the messaging link). */
    fun sendClearChatMessage(jid: String?) {
        jid ?: return
        val time = timeForMessage()
        val message = ZangiMessage()
        message.msgId = msgIdForMessage(time)
        message.to = jid
        message.chat = jid
        message.time = time
        message.messageType = com.zalrebex.project.core.model.sms.MessageType.clear_chat
        ZangiMessagingService.getInstance().sendMessagePacket(message)
    }

    /** Asks the server for the presence of [numbers]; the answer goes to the screens through LastActivityManager. */
    fun requestUsersOnlineStatuses(numbers: List<String>) {
        if (numbers.isEmpty()) return
        com.zalrebex.project.MainApplication.requestServiceExecutor.execute {
            val result = ZangiHTTPServices.getInstance().getLastActivities(numbers.joinToString(","))
            if (result == null || !result.isOk) return@execute
            val activities = ArrayList<LastActivity>()
            for (item in result.body.orEmpty()) {
                val seconds = (item["lastActivity"] as? Number)?.toLong() ?: continue
                activities.add(LastActivity(item["number"] as? String, LastActivityState.available, seconds))
            }
            LastActivityManager.onStatusesReceived(activities)
        }
    }
}
