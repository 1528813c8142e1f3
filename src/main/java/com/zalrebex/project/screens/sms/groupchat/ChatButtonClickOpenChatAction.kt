/*
 * Callback that opens, through the fragment, whichever conversation the shared reference holds at
 * invocation time.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.model.sms.Conversation
import kotlin.jvm.internal.Ref

internal class ChatButtonClickOpenChatAction(
    private val fragment: GroupInfoFragmentView,
    private val conversation: Ref.ObjectRef<*>,
) : () -> Unit {
    override fun invoke() {
        // A null element is passed on as null, but a non-Conversation value throws
        // ClassCastException.
        fragment.openChat(conversation.element as Conversation?)
    }
}
