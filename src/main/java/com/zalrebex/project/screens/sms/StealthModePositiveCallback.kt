package com.zalrebex.project.screens.sms

/**
 * Bound, no-argument reference to ConversationView.onStealthModePositiveCallback; the receiver
 * must be a ConversationView.
 */
internal class StealthModePositiveCallback(receiver: Any?) : kotlin.jvm.internal.FunctionReference(0, receiver, ConversationView::class.java, "onStealthModePositiveCallback", "onStealthModePositiveCallback()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * A receiver of any other type fails here with ClassCastException.
     */
    override fun invoke() = (this.receiver as ConversationView).onStealthModePositiveCallback()
}
