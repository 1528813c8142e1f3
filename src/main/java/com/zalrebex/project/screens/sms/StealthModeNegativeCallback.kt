package com.zalrebex.project.screens.sms

/**
 * Bound, no-argument reference to ConversationView.onStealthModeNegativeCallback; the receiver
 * must be a ConversationView.
 */
internal class StealthModeNegativeCallback(receiver: Any?) : kotlin.jvm.internal.FunctionReference(0, receiver, ConversationView::class.java, "onStealthModeNegativeCallback", "onStealthModeNegativeCallback()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * A receiver of any other type fails here with ClassCastException.
     */
    override fun invoke() = (this.receiver as ConversationView).onStealthModeNegativeCallback()
}
