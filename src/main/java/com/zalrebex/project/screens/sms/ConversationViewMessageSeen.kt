/*
 * Marks a message's media as seen in its adapter item, then refreshes the voice item for that
 * message id.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.ZangiMessage

internal class ConversationViewMessageSeen(
    private val view: ConversationView,
    private val msg: ZangiMessage
) : () -> Unit {
    override fun invoke() {
        // A position of -1 means the id was not found, and both steps are skipped. A null adapter
        // falls back to 0.
        val position = view.conversationAdapter?.getPositionById(msg.id) ?: 0
        if (position != -1) {
            val item = view.conversationAdapter?.getItem(position)
            item?.mediaSeen = true
            view.updateVoiceItemIfNeeded(msg.id)
        }
    }
}
