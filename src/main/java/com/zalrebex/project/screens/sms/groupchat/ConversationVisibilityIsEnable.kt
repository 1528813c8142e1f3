/*
 * Same isEnableCode lookup as the chat button check, used for the visibility toggle.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.services.PassCodeController

internal suspend fun conversationVisibilityIsEnable() =
    PassCodeController.conversationConfRepository.isEnableCode()
