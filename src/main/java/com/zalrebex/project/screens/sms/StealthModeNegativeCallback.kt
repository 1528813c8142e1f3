/*
 * Lets callers use the view's negative stealth-mode handler as a plain function value.
 */
package com.zalrebex.project.screens.sms

/**
 * Bound, no-argument reference to ConversationView.onStealthModeNegativeCallback.
 */
internal class StealthModeNegativeCallback(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() = receiver.onStealthModeNegativeCallback()
}
