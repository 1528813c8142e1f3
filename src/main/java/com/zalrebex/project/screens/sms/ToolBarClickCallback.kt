package com.zalrebex.project.screens.sms

/**
 * Bound, no-argument reference to ConversationView.toolBarClick; the receiver must be a
 * ConversationView.
 */
internal class ToolBarClickCallback(receiver: Any?) : kotlin.jvm.internal.FunctionReference(0, receiver, ConversationView::class.java, "toolBarClick", "toolBarClick()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() = (this.receiver as ConversationView).toolBarClick()
}
