package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.ZangiMessage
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

    private val storedMessages = HashMap<String, MutableList<ZangiMessage>>()
    private val chatMessages = HashMap<String, MutableList<ZangiMessage>>()

    /** Stores a message the user sends among its chat's messages; DO_NOT_ENCRYPT keeps its text as it is. */
    fun storeOutgoingMessage(message: ZangiMessage, cryptType: CryptType) {
        synchronized(storedMessages) { storedMessages.getOrPut(message.chat ?: "") { mutableListOf() }.add(message) }
    }

    /** Adds a message to the messages its chat shows. */
    fun addToChat(message: ZangiMessage) {
        synchronized(chatMessages) { chatMessages.getOrPut(message.chat ?: "") { mutableListOf() }.add(message) }
    }

    /** Sends a message to its recipient over the messaging link. */
    fun sendMessagePacket(message: ZangiMessage) {
        SignalingService.sendPacket(message)
    }

    companion object {
        private val TAG = ZangiMessagingService::class.java.canonicalName
        private val instance = ZangiMessagingService()

        @JvmStatic
        fun getInstance(): ZangiMessagingService = instance
    }
}
