/*
 * Reports whether the hidden-conversation passcode is turned on by asking the shared repository,
 * so it must run inside a coroutine.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

suspend fun checkHideConversationIsEnable(): Boolean {
    val conversationConfRepository = PassCodeController.conversationConfRepository

    return conversationConfRepository.isEnableCode()
}
