/*
 * Suspends to ask the conversation configuration repository whether the pass code is enabled.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

suspend fun isCodeEnabled(): Boolean {
    return PassCodeController.conversationConfRepository.isEnableCode()
}
