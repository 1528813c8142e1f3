/*
 * Suspending shortcut returning PassCodeController's conversation repository isEnableCode result
 * unchanged.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.services.PassCodeController

internal suspend fun chatButtonClickIsEnable() =
    PassCodeController.conversationConfRepository.isEnableCode()
