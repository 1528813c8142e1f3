/*
 * Wraps ConversationView.addContactMenuClick as a no-argument function value.
 */
package com.zalrebex.project.screens.sms

internal class ConversationViewAddContactMenuClick(
    private val receiver: ConversationView,
) : () -> Unit {
    override fun invoke() {
        receiver.addContactMenuClick()
    }
}
