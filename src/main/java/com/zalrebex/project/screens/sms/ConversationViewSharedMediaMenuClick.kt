/*
 * Wraps ConversationView.sharedMediaMenuClick as a no-argument function value.
 */
package com.zalrebex.project.screens.sms

internal class ConversationViewSharedMediaMenuClick(
    private val receiver: ConversationView,
) : () -> Unit {
    override fun invoke() {
        receiver.sharedMediaMenuClick()
    }
}
