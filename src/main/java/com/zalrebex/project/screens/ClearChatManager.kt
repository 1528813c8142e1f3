package com.zalrebex.project.screens

import android.content.Context
import android.widget.Toast
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation

/** Tells the user that a chat was cleared. */
object ClearChatManager {
    /** A short notice that [conversation]'s history is gone; [forBoth] when the peer's copy goes too. */
    fun showToastMessageForClearChat(context: Context, conversation: Conversation, forBoth: Boolean) {
        Toast.makeText(context, if (forBoth) R.string.chat_cleared_for_both else R.string.chat_cleared, Toast.LENGTH_SHORT).show()
    }
}
