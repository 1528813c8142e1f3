package com.zalrebex.project.screens

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter

/** Keeps the chat that is open and tells the screens about changes to the people they show. */
object ConversationManager {

    /** The chat open on screen, null when none is. */
    var currentConversation: Conversation? = null

    /** Shows [text] as the preview of [conversation]'s last message. */
    fun setLastMessageToConversation(text: String, conversation: Conversation) {
        conversation.lastMessage = text
    }

    /** Whether the messages going out came from a share into the app. */
    var fromShareActivity = false

    /** The profile of [number] changed: screens showing that user reload its name and picture. */
    fun profileChanged(number: String?) {
        if (number.isNullOrEmpty()) return
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, number)
    }
}
