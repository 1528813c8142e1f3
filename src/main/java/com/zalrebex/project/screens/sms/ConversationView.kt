package com.zalrebex.project.screens.sms

import com.zalrebex.project.screens.BaseScreen

/** PLACEHOLDER of the chat screen (written in another clone): only the member the gallery calls. */
class ConversationView : BaseScreen() {
    fun setForceDeleteReplyView(value: Boolean) {}
}
