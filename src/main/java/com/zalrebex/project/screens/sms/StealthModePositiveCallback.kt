/*
 * Lets callers use the view's positive stealth-mode handler as a plain function value.
 */
package com.zalrebex.project.screens.sms

/**
 * Bound, no-argument reference to ConversationView.onStealthModePositiveCallback.
 */
internal class StealthModePositiveCallback(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() = receiver.onStealthModePositiveCallback()
}
