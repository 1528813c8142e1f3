package com.zalrebex.project.core.services.impl

import android.content.Intent
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.fileWorker.FileTransferModel
import com.zalrebex.project.core.fileWorker.FileTransferModelParametrs
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import java.io.File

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

    /** The stored message with this id, the latest copy. */
    fun getMessage(msgId: String?): ZangiMessage? {
        msgId ?: return null
        return synchronized(storedMessages) { storedMessages.values.flatten().lastOrNull { it.msgId == msgId } }
    }

    /** Puts [message] in place of the stored message with its id. */
    fun updateMessage(message: ZangiMessage) {
        synchronized(storedMessages) {
            storedMessages.values.forEach { list -> list.replaceAll { if (it.msgId == message.msgId) message else it } }
        }
        synchronized(chatMessages) {
            chatMessages.values.forEach { list -> list.replaceAll { if (it.msgId == message.msgId) message else it } }
        }
    }

    /** Sends a message to its recipient over the messaging link. */
    fun sendMessagePacket(message: ZangiMessage) {
        SignalingService.sendPacket(message)
    }

    /**
     * Uploads the file of a document [message] to the server store named in its extra; [completion] gets whether it
     * went. An upload to the log store ([LOG_BUCKET]) also sends the "log_upload_intent_filter" broadcast on success.
     */
    fun sendDocumentFile(message: ZangiMessage, completion: ((Boolean) -> Unit)?) {
        val path = message.filePath
        if (path == null) {
            completion?.invoke(false)
            return
        }
        val bucket = message.extra ?: LOG_BUCKET
        val transfer = FileTransferModel()
        transfer.fileParametrs = FileTransferModelParametrs().apply {
            fileUrl = path
            fileName = File(path).nameWithoutExtension
            fileType = "." + File(path).extension
        }
        transfer.bucket = bucket
        transfer.fileRemotePath = "android/" + message.to + "/" + message.time + message.msg
        transfer.isConversationTransfer = false
        transfer.conversationId = message.chat
        transfer.completition = { isSuccess, _ ->
            if (isSuccess && bucket == LOG_BUCKET) {
                MainApplication.mainContext.sendBroadcast(Intent("log_upload_intent_filter").setPackage(MainApplication.mainContext.packageName))
            }
            completion?.invoke(isSuccess)
        }
        transfer.createMessageToDBAndSendFile()
    }

    companion object {
        private val TAG = ZangiMessagingService::class.java.canonicalName
        private val instance = ZangiMessagingService()

        /** The server store that log uploads go to. */
        const val LOG_BUCKET = "vrapp-logs"

        /**
         * A message that carries the file at [path] ([fileName]) to the server store [bucket] ("" = the log store), for
         * [to] ("" = the user); null when there is no such file.
         */
        @JvmStatic
        fun generateAmazonLogMessage(path: String, fileName: String, to: String, isGroup: Boolean, bucket: String): ZangiMessage? {
            if (!File(path).isFile) return null
            val message = ZangiMessage()
            message.filePath = path
            message.msg = fileName
            message.to = to.ifEmpty { AppUserManager.getUserNumber() ?: "" }
            message.chat = message.to
            message.isGroup = isGroup
            message.extra = bucket.ifEmpty { LOG_BUCKET }
            message.time = System.currentTimeMillis()
            return message
        }

        @JvmStatic
        fun getInstance(): ZangiMessagingService = instance
    }
}
