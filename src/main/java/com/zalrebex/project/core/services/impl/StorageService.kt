package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.sms.ZangiMessage
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.cursor.ZCursor
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.screens.sms.ZPinnedMessageType
import com.zalrebex.project.core.utils.contactutils.ContactList

/** The signed-in user's stored data. */
object StorageService {
    private const val VIRTUAL_NETWORKS = "VIRTUAL_NETWORKS"

    fun multiInsertVirtualNetwork(networks: List<VirtualNetwork>) {
        val stored = getVirtualNetworks().filter { old -> networks.none { it.getNetworkId() == old.getNetworkId() } }
        ZangiConfigurationService.putString(VIRTUAL_NETWORKS, Gson().toJson(stored + networks), true)
    }

    fun getVirtualNetworks(): List<VirtualNetwork> =
        ZangiConfigurationService.getString(VIRTUAL_NETWORKS, null)?.let {
            Gson().fromJson<List<VirtualNetwork>>(it, object : TypeToken<List<VirtualNetwork>>() {}.type)
        } ?: emptyList()

    /** The user's settings, as texts; apart from the app configuration, whose keys may hold other types. */
    private val settings: SharedPreferences
        get() = MainApplication.mainContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** A user setting, stored as the text "true" or "false"; [defaultValue] when it was never set. */
    fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean =
        settings.getString(key, null)?.toBooleanStrictOrNull() ?: defaultValue

    /** A user setting's text; [defaultValue] when it was never set. */
    fun getStringSetting(key: String, defaultValue: String): String = settings.getString(key, null) ?: defaultValue

    /** Stores the user setting [key] as text ("true"/"false" for switches), at once. */
    fun setSettings(key: String?, value: String?) {
        key ?: return
        settings.edit().putString(key, value).commit()
    }

    /** The per-chat notification preview setting [key]; [defaultValue] when it was never set. */
    fun getBooleanSettingFromNotificationPreview(key: String, defaultValue: Boolean?): Boolean? =
        settings.getString(key, null)?.toBooleanStrictOrNull() ?: defaultValue

    fun deleteNotificationStatus(key: String?) {
        key ?: return
        settings.edit().remove(key).commit()
    }

    /** The stored chat with this id. */
    fun getConversationItemByChat(jid: String?): Conversation? = ConversationDao.getConversationByChat(jid)

    /** The stored messages of the chat [jid], oldest first, with their pins. */
    fun getMessages(jid: String?): List<ZangiMessage> = MessageDao.getMessages(jid)

    fun deleteMessage(msgId: String?) = MessageDao.deleteMessage(msgId)

    fun pinMessage(message: ZangiMessage) = MessageDao.pin(message)

    fun unpinMessage(msgId: String?) = MessageDao.unpin(msgId)

    fun unpinAllPinnedMessages(jid: String?) = MessageDao.unpinAll(jid, null)

    /** Takes off the pins the user made in the chat [jid]; those of the other side stay. */
    fun unpinAllPinnedMessagesPinnedOnlyByMe(jid: String?) = MessageDao.unpinAll(jid, ZPinnedMessageType.PIN_RECEIVED)

    /** The profile in the user_profile columns of a query row; null when the row has none. */
    fun getProfileByCursor(c: ZCursor): Profile? {
        val key = c.getString(c.getColumnIndex("id")) ?: return null
        return Profile(key).apply {
            firstName = c.getString(c.getColumnIndex("profile_first_name"))
            lastName = c.getString(c.getColumnIndex("profile_last_name"))
            img = c.getString(c.getColumnIndex("profile_img"))
            state = c.getInt(c.getColumnIndex("profile_state"))
        }
    }

    /** The number [number] as the app keeps it, stored first when it is new. */
    fun createInternalNumberIfNeeded(number: String, email: String?): ContactNumber? = ContactNumberDao.createContactNumberIfNeeded(number, email)

    fun addOrUpdateContactNumber(contactNumber: ContactNumber) = ContactNumberDao.addOrUpdate(contactNumber)

    /** Queues [contactNumber] for the next contacts sync with the server. */
    fun setNotSyncedContacsOfContactNumber(contactNumber: ContactNumber) = ContactNumberDao.setNotSynced(contactNumber)

    /** The phone contact with this id in the phone's contacts. */
    fun getContactByIdentifire(identifire: String?): Contact? = ContactList.getContactByIdentifire(identifire)

    /** The phone-contact entry with this E.164 number (with or without "+"). */
    fun getContactNumber(fullNumber: String?): ContactNumber? = ContactNumberDao.getContactNumber(fullNumber?.removePrefix("+"))

    /** The phone-contact entry with this E.164 number, else the one with this e-mail address. */
    fun getContactNumber(fullNumber: String?, email: String?): ContactNumber? = ContactList.getContactNumber(fullNumber, email)

    /** Recent calls made through a network are named after it; the stored recents keep no network yet. */
    fun updateRecentCallNameByNetworkId(networkId: Any?, callName: String?) {}

    /** The message with this id among those the user sent. */
    fun getMessageById(msgId: String?): ZangiMessage? = ZangiMessagingService.getInstance().getMessage(msgId)

    /** Deletes [messages] off the calling thread. */
    fun deleteMessagesAsync(messages: List<ZangiMessage>) {
        val ids = messages.mapNotNull { it.msgId }
        MainApplication.requestServiceExecutor.execute { ids.forEach { MessageDao.deleteMessage(it) } }
    }

    /** Makes [message] (null: none) the last message shown for [conversation], with [text]. */
    fun setConversationLastMessage(conversation: Conversation, message: ZangiMessage?, text: String?) {
        conversation.lastMessageId = message?.msgId
        conversation.lastMessage = text ?: ""
        val values = android.content.ContentValues()
        values.put("c_last_message_id", message?.msgId)
        values.put("c_conversation_last_message", text ?: "")
        DatabaseHelper.writableDb?.update("t_conversation", values, "c_conversation_jid = ?", arrayOf(conversation.conversationJid))
    }

    /** Stores the app's own fields of [contact]: its numbers. */
    fun addOrUpdateContact(contact: Contact?) {
        contact?.contactNumbers?.forEach { addOrUpdateContactNumber(it) }
    }

    fun getSharedMediaCountWithoutVoice(jid: String?): Int = MessageDao.getSharedMediaCountWithoutVoice(jid)
}
