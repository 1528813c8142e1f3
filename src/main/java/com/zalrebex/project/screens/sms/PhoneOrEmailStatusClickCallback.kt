package com.zalrebex.project.screens.sms

/**
 * Bound, no-argument reference to ConversationView.phoneOrEmailStatusClick; the receiver must be a
 * ConversationView.
 */
internal class PhoneOrEmailStatusClickCallback(receiver: Any?) : kotlin.jvm.internal.FunctionReference(0, receiver, ConversationView::class.java, "phoneOrEmailStatusClick", "phoneOrEmailStatusClick()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() = (this.receiver as ConversationView).phoneOrEmailStatusClick()
}
