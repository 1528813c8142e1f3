/*
 * Clears every pin in the conversation. It can first notify others, then unpins in storage. On the
 * main thread it marks each adapter item UNPIN and resets the pin manager.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.services.impl.StorageService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun unpinAllPinnedMessages(
    isSend: Boolean,
    conversationView: ConversationView
) {
    if (isSend) {
        ZMessagePinManager.sendAllMessageUnPin(conversationView.conversation)
    }
    StorageService.unpinAllPinnedMessages(conversationView.conversation?.conversationJid)
    // Each call makes a new main-thread scope, so adapter updates run on the UI thread.
    val scope = CoroutineScope(Dispatchers.Main)
    scope.launch {
        val items = conversationView.conversationAdapter?.items
        if (!items.isNullOrEmpty()) {
            items.forEach {
                it.setPinnedType(ZPinnedMessageType.UNPIN)
                conversationView.conversationAdapter?.updateItem(it)
            }
        }
        ZMessagePinManager.reset()
    }
}
