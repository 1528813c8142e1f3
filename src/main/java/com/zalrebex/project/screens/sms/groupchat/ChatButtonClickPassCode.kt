/*
 * Suspending shortcut returning whatever PassCodeController's conversation repository getCodeAsync
 * yields.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.services.PassCodeController

internal suspend fun chatButtonClickPassCode() =
    PassCodeController.conversationConfRepository.getCodeAsync()
