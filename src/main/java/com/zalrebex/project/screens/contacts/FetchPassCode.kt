/*
 * Suspends to read the pass code from the conversation configuration repository.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

suspend fun fetchPassCode(): String {
    return PassCodeController.conversationConfRepository.getCodeAsync()
}
