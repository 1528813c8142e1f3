/*
 * A save callback that schedules FinishConversationAction on the main thread on success and does
 * nothing on failure.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal object FinishIfSavedCallback : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            mainThread(FinishConversationAction)
        }
    }
}
