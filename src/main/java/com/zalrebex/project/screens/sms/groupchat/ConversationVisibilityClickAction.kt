/*
 * Toggles the visibility status stored for the fragment's conversationJid, relabels the adapter's
 * CHAT_VISIBILITY row, then posts CONVERSATION_VISIBILITY_CHANGE with 1 after setting the status
 * or 0 after removing it.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.services.PassCodeController
import kotlinx.coroutines.runBlocking
import resources.ResourceStrings

internal class ConversationVisibilityClickAction(
    private val conv: Conversation?,
    private val fragment: GroupInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        // Only a non-null conversation whose visibilityStatus is 0 takes the set branch; a null
        // conv or any other status, such as 1, goes to removal.
        if (conv != null && conv.visibilityStatus == 0) {
            // The write is done before the notification, so the chats list reads the new status.
            runBlocking {
                PassCodeController.conversationConfRepository.setVisibilityStatus(fragment.conversationJid)
            }
            // With no context, getString is skipped and null is passed as the title; with no
            // adapter, the relabel is skipped.
            fragment.groupInfoItemsAdapter?.changeTitleViewText(
                GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY,
                fragment.context?.getString(ResourceStrings.un_hide_conversation)
            )
            NotificationCenter.postNotificationName(
                NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE,
                1
            )
        } else {
            // runBlocking holds the calling thread until the removal finishes, so the notification
            // below also follows the write.
            runBlocking {
                PassCodeController.conversationConfRepository.removeVisibilityStatus(fragment.conversationJid)
            }
            fragment.groupInfoItemsAdapter?.changeTitleViewText(
                GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY,
                fragment.context?.getString(ResourceStrings.hide_conversation)
            )
            NotificationCenter.postNotificationName(
                NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, 0
            )
        }
    }
}
