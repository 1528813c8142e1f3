package com.zalrebex.project.screens.sms

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.ConversationManager
import resources.ResourceStrings

/** Pins and unpins the messages of the open chat; a pin for everyone also goes to the other side. */
object ZMessagePinManager {

    /** A pin ([pinned]) or unpin of the message [msgId] (null: every message) of [chat], for the messaging link. */
    data class PinPacket(val chat: String?, val msgId: String?, val pinned: Boolean)

    private var oldPinnedMessages: List<ZangiMessage> = emptyList()

    /** The pinned messages of the open chat, as its header shows them. */
    val pinnedMessages = mutableListOf<ZangiMessage>()

    /** Asks how to pin [message]: for the user alone, or (when [pinForEverywhere]) for everyone in the chat too. */
    fun openMessagePinDialog(activity: FragmentActivity?, conversation: Conversation?, message: ZangiMessage, pinForEverywhere: Boolean) {
        activity ?: return
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity).setTitle(ResourceStrings.pin_message_title)
            .setPositiveButton(ResourceStrings.pin_for_me) { _, _ -> pinMessage(conversation, message, false) }
            .setNegativeButton(ResourceStrings.cancel, null)
        if (pinForEverywhere) {
            builder.setNeutralButton(ResourceStrings.pin_for_everyone) { _, _ -> pinMessage(conversation, message, true) }
        }
        builder.show()
    }

    private fun pinMessage(conversation: Conversation?, message: ZangiMessage, forEveryone: Boolean) {
        message.pinnedType = ZPinnedMessageType.PIN_RECEIVED
        StorageService.pinMessage(message)
        pinnedMessages.removeAll { it.msgId == message.msgId }
        pinnedMessages.add(message)
        if (forEveryone) {
            SignalingService.sendPacket(PinPacket(conversation?.conversationJid ?: message.chat, message.msgId, true))
        }
        ConversationManager.conversationScreenRef?.get()?.conversationAdapter?.updateItem(message)
    }

    fun unpinMessage(message: ZangiMessage, pinForEverywhere: Boolean) {
        message.pinnedType = ZPinnedMessageType.UNPIN
        StorageService.unpinMessage(message.msgId)
        pinnedMessages.removeAll { it.msgId == message.msgId }
        if (pinForEverywhere) {
            SignalingService.sendPacket(PinPacket(message.chat, message.msgId, false))
        }
        ConversationManager.conversationScreenRef?.get()?.conversationAdapter?.updateItem(message)
    }

    /** Tells the other side that every message of [conversation] is unpinned. */
    fun sendAllMessageUnPin(conversation: Conversation?) {
        conversation ?: return
        SignalingService.sendPacket(PinPacket(conversation.conversationJid, null, false))
    }

    /** Keeps the pins as they are now, before some of them are taken off. */
    fun initOldPinnedMessages() {
        oldPinnedMessages = pinnedMessages.toList()
    }

    fun reset() {
        pinnedMessages.clear()
        oldPinnedMessages = emptyList()
    }

    /** Keeps those of the old pins that stay pinned; resets when none does. */
    fun resetIfNeeded() {
        val stillPinned = oldPinnedMessages.filter { it.pinnedType != ZPinnedMessageType.UNPIN }
        if (stillPinned.isEmpty()) {
            reset()
            return
        }
        pinnedMessages.clear()
        pinnedMessages.addAll(stillPinned)
    }
}
