package com.zalrebex.project.screens.sms

/**
 * Wraps ConversationView.toolBarClick as a no-argument function for use as a click callback.
 */
internal class ToolBarClickCallback(
    private val receiver: ConversationView,
) : () -> Unit {
    override fun invoke() = receiver.toolBarClick()
}
