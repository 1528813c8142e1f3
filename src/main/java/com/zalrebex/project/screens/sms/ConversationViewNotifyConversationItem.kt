/*
 * Asks the adapter to redraw one row, and does nothing without an adapter.
 */
package com.zalrebex.project.screens.sms

internal fun ConversationView.notifyConversationItemChanged(currentItemPosition: Int) {
    this.conversationAdapter?.notifyItemChanged(currentItemPosition)
}
