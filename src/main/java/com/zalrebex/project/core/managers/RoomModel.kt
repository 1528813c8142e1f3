package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.Conversation

/** A screen that follows a group's requests and changes through [RoomManager]. */
interface RoomModel {
    fun destroy()
    fun infoChanged(conversation: Conversation)
    fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?)
    fun requestFaild(command: GroupCommand, conversationJid: String, errorMessage: String?)
    fun rollChanged(conversationJid: String)
}
