/*
 * Fetches from a coroutine the conversation configuration repository's stored code, or null if
 * there is none.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

internal suspend fun conversationVisibilityPassCode(): String? {
    return PassCodeController.getConversationConfRepository().getCodeAsync()
}
