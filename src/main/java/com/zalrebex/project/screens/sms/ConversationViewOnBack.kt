/*
 * Wraps ConversationView.onBack as a no-argument function value.
 */
package com.zalrebex.project.screens.sms

internal class ConversationViewOnBack(
    private val receiver: ConversationView,
) : () -> Unit {
    override fun invoke() {
        receiver.onBack()
    }
}
