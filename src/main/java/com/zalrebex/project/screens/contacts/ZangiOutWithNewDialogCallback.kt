/*
 * Answers the block-number callback by showing a toast with the block-contact text, using the
 * application's main context for both the string and the toast.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.MainApplication
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.sms.ConversationView
import resources.ResourceStrings

class ZangiOutWithNewDialogCallback : ConversationView.blockNumberCallback {
    /**
     * The result is not read, so the same toast appears for both true and false.
     */
    override fun callback(result: Boolean) {
        BaseScreen.showCustomToast(MainApplication.mainContext, MainApplication.mainContext.getString(ResourceStrings.block_contact))
    }
}
