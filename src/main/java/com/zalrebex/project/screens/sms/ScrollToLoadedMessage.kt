/*
 * Puts a non-null message list into the conversation view and scrolls to the given message id;
 * null does nothing.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.ZangiMessage

internal fun scrollToLoadedMessage(
    loadedMessages: List<ZangiMessage>?,
    view: ConversationView,
    msgId: Long
) {
    loadedMessages?.let {
        view.setAdapterItems(loadedMessages, true)
        view.setScrollMsgID(msgId)
        view.scrollByMsgId(msgId)
    }
}
