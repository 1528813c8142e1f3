/*
 * Wraps the screen's onStealthModeNegativeCallback as a no-argument function value.
 */
package com.zalrebex.project.screens.sms

internal class ConversationViewStealthModeNegative(
    private val receiver: ConversationView,
) : () -> Unit {
    override fun invoke() {
        receiver.onStealthModeNegativeCallback()
    }
}
