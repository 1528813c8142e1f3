package com.zalrebex.project.screens.sms

/**
 * Wraps ConversationView.phoneOrEmailStatusClick as a no-argument function for use as a click callback.
 */
internal class PhoneOrEmailStatusClickCallback(
    private val receiver: ConversationView,
) : () -> Unit {
    override fun invoke() = receiver.phoneOrEmailStatusClick()
}
