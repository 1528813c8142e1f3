package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log

/** The messaging service: what the user's messaging settings tell the server. */
class ZangiMessagingService private constructor() {

    /** Sends the user's status (quick reply from notifications on or off) to the server, in the background. */
    fun sendUserStatus() {
        val quickChat = StorageService.getBooleanSetting(
            Constants.QUICK_CHAT_ENABLE,
            ZangiConfigurationService.getBoolean(Constants.QUICK_CHAT_ENABLE, false)
        )
        MainApplication.requestServiceExecutor.execute {
            val result = ZangiHTTPServices.getInstance().sendUserStatus(quickChat)
            if (result == null || !result.isOk) {
                Log.e(TAG, "user status not sent")
            }
        }
    }

    companion object {
        private val TAG = ZangiMessagingService::class.java.canonicalName
        private val instance = ZangiMessagingService()

        @JvmStatic
        fun getInstance(): ZangiMessagingService = instance
    }
}
