package com.zalrebex.project.screens.sms

/** Takes the tap on an item of a message's long-press menu. */
interface ZConversationOptionsMenuDelegate {
    fun onItemClick(model: ZConversationOptionsMenuModel)
}
