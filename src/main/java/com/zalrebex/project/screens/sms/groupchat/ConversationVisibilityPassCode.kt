/*
 * Same getCodeAsync lookup as the chat button passcode, used for the visibility toggle.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.services.PassCodeController

internal suspend fun conversationVisibilityPassCode() =
    PassCodeController.conversationConfRepository.getCodeAsync()
