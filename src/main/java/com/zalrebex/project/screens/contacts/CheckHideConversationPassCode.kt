/*
 * Reads the stored hidden-conversation passcode from the shared repository and returns it
 * unchanged, so it must run inside a coroutine.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

suspend fun checkHideConversationPassCode(): String {
    val conversationConfRepository = PassCodeController.conversationConfRepository
    return conversationConfRepository.getCodeAsync()
}
