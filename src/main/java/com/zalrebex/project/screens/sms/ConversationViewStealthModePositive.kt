/*
 * Wraps the screen's onStealthModePositiveCallback as a no-argument function value.
 */
package com.zalrebex.project.screens.sms

internal class ConversationViewStealthModePositive(
    private val receiver: ConversationView,
) : () -> Unit {
    override fun invoke() {
        receiver.onStealthModePositiveCallback()
    }
}
