/*
 * Singleton no-argument action that finishes the conversation activity through ConversationManager
 * when invoked.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.screens.ConversationManager

internal object FinishConversationAction : () -> Unit {
    override fun invoke() {
        ConversationManager.finishActivity()
    }
}
