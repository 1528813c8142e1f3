/*
 * Reports from a coroutine whether the conversation configuration repository has a code enabled.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

internal suspend fun conversationVisibilityIsEnable(): Boolean {
    return PassCodeController.getConversationConfRepository().isEnableCode()
}
