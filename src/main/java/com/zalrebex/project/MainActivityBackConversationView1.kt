/*
 * Wraps ConversationView.onBack as a no-argument function so it can be passed as a callback.
 */
package com.zalrebex.project

import com.zalrebex.project.screens.sms.ConversationView

internal class MainActivityBackConversationView1(
    private val conversationView: ConversationView
) : Function0<Unit> {
    override fun invoke() {
        conversationView.onBack()
    }
}
