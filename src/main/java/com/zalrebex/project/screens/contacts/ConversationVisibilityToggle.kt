/*
 * Switches the visibility of the fragment's conversation, keyed by the fragment's conversation
 * jid. A given conversation with status 0 has its visibility status set, its menu item relabelled
 * to the unhide text, and 1 broadcast. Any other status, or a null conversation, removes the
 * status, restores the hide text and broadcasts 0.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.services.PassCodeController
import kotlinx.coroutines.runBlocking
import resources.ResourceStrings

internal class ConversationVisibilityToggle(
    private val conv: Conversation?,
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        if (conv != null && conv.getVisibilityStatus() == 0) {
            // The write is done before the notification, so the chats list reads the new status.
            runBlocking { PassCodeController.getConversationConfRepository().setVisibilityStatus(fragment.conversationJid) }
            // The layout may be absent. Then only the stored status changes and the broadcast goes
            // out.
            val item = fragment.makeChatVisibleLayout
            if (item != null) {
                item.setNewTitle(fragment.getContext()?.getString(ResourceStrings.un_hide_conversation))
            }
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, 1)
        } else {
            // runBlocking blocks the caller until the removal finishes, so the relabel and
            // broadcast below come after the stored change.
            runBlocking { PassCodeController.getConversationConfRepository().removeVisibilityStatus(fragment.conversationJid) }
            val item = fragment.makeChatVisibleLayout
            if (item != null) {
                // getContext() can be null here, and then the title is set to null.
                item.setNewTitle(fragment.getContext()?.getString(ResourceStrings.hide_conversation))
            }
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, 0)
        }
    }
}
