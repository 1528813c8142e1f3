/*
 * Clears pins for this conversation: it can first notify others, then prepares the manager's old
 * pins and unpins in storage. On the main thread it flips matching adapter items to UNPIN, and
 * then it lets the manager reset if needed.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.services.impl.StorageService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun unpinAllPinnedMessagesPinnedOnlyByMe(
    isSend: Boolean,
    conversationView: ConversationView
) {

    if (isSend) {
        ZMessagePinManager.sendAllMessageUnPin(conversationView.conversation)
    }
    ZMessagePinManager.initOldPinnedMessages()
    StorageService.unpinAllPinnedMessagesPinnedOnlyByMe(conversationView.conversation?.conversationJid)
    val scope = CoroutineScope(Dispatchers.Main)
    scope.launch {
        val items = conversationView.conversationAdapter?.items
        if (!items.isNullOrEmpty()) {
            // Only items whose type is PIN_RECEIVED are changed and redrawn. All other items keep
            // their pinned type.
            items.filter {
                it.getPinnedType() == ZPinnedMessageType.PIN_RECEIVED
            }.forEach {
                it.setPinnedType(ZPinnedMessageType.UNPIN)
                conversationView.conversationAdapter?.updateItem(it)
            }
        }
        ZMessagePinManager.resetIfNeeded()
    }
}
