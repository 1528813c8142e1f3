package com.zalrebex.project.core.services.impl

import android.content.ContentValues
import android.content.Intent
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.fileWorker.FileTransferModel
import com.zalrebex.project.core.fileWorker.FileTransferModelParametrs
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.ConversationManager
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

    /**
     * Stores a message the user sends in the message table and makes it its chat's last message (the chat is made when
     * new); DO_NOT_ENCRYPT keeps its text as it is.
     */
    fun storeOutgoingMessage(message: ZangiMessage, cryptType: CryptType) {
        store(message)
    }

    /** Stores [message] and makes it its chat's last message, the chat made when new; [unread] counts it unread there. */
    private fun store(message: ZangiMessage, unread: Boolean = false): Conversation? {
        val db = DatabaseHelper.writableDb ?: return null
        val values = messageValues(message)
        if (db.insert("message", null, values) == -1L) {
            Log.e(TAG, "message not stored")
            return null
        }
        val conversation = ConversationDao.createAndGetConversation(message.chat ?: "", message.email, message.isGroup, message.isIncoming) ?: return null
        conversation.zangiMessages = message
        conversation.lastMessageId = message.msgId
        conversation.lastMessage = message.msg ?: ""
        conversation.lastUpdateDate = message.time
        if (unread) conversation.unreadMsgCount++
        ConversationDao.update(conversation)
        return conversation
    }

    /**
     * A message another user sent, as the messaging link hands it over: stored in its chat, counted unread unless the
     * chat is open, shown, and told by a notification; a premium gift to the user also posts GIFT_PREMIUM_TO_ME_SUCCESS.
     */
    fun onIncomingMessage(message: ZangiMessage) {
        message.isIncoming = true
        store(message, getCurrChat()?.conversationJid != message.chat) ?: return
        addToChat(message)
        ZangiNotificationService.show(ZNotification(message))
        if (message.messageType == MessageType.premium_gift) {
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.GIFT_PREMIUM_TO_ME_SUCCESS, message)
        }
    }

    /** The server took [message] for its recipient: it is stored as delivered, and the open chat shows it so. */
    fun onDelivered(message: ZangiMessage) {
        val values = ContentValues().apply { put("message_status", STATUS_DELIVERED) }
        DatabaseHelper.writableDb?.update("message", values, "message_id = ?", arrayOf(message.msgId ?: return))
        val context = MainApplication.mainContext
        context.sendBroadcast(Intent(DELIVERED).setPackage(context.packageName))
    }

    /** Adds a message to the messages its chat shows: the screens listing the chat reload it. */
    fun addToChat(message: ZangiMessage) {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, message.chat)
    }

    private fun messageValues(message: ZangiMessage) = ContentValues().apply {
        put("message_id", message.msgId)
        put("message_chat", message.chat)
        put("message_from", message.from)
        put("message_to", message.to)
        put("message_email", message.email)
        put("message_type", message.messageType.name)
        put("message_text", message.msg)
        put("message_info", message.msgInfo)
        put("message_extra", message.extra)
        put("message_file_path", message.filePath)
        put("message_time", message.time)
        put("message_status", message.status)
        put("message_rel", message.rel)
        put("message_incoming", if (message.isIncoming) 1 else 0)
        put("message_group", if (message.isGroup) 1 else 0)
    }

    /** The stored message with this id. */
    fun getMessage(msgId: String?): ZangiMessage? {
        val c = DatabaseHelper.readableDb?.rawQuery("SELECT * FROM message WHERE message_id = ?", arrayOf(msgId ?: return null)) ?: return null
        try {
            return if (c.moveToFirst()) ZangiMessage(c) else null
        } finally {
            c.close()
        }
    }

    /** Puts [message] in place of the stored message with its id. */
    fun updateMessage(message: ZangiMessage) {
        DatabaseHelper.writableDb?.update("message", messageValues(message), "message_id = ?", arrayOf(message.msgId ?: return))
    }

    /** Keeps [gif] among the user's saved GIFs (their ids, in the setting SAVED_GIFS). */
    fun saveGif(gif: GiphyResult) {
        val saved = ZangiConfigurationService.getString(SAVED_GIFS, null)?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
        if (gif.id !in saved) ZangiConfigurationService.putString(SAVED_GIFS, (saved + gif.id).joinToString(","), true)
    }

    /** The chat open on screen, null when none is. */
    fun getCurrChat(): Conversation? = ConversationManager.currentConversation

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

        /** The status of a message the server took for its recipient. */
        const val STATUS_DELIVERED = 1

        /** The broadcast that a sent message was delivered. */
        const val DELIVERED = "com.vrmessaging.vrapp.XMPP_MESSAGE_IS_DELIVERED"

        /** The server store that log uploads go to. */
        const val LOG_BUCKET = "vrapp-logs"

        private const val SAVED_GIFS = "SAVED_GIFS"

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
