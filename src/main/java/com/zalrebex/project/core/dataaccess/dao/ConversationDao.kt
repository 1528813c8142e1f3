/*
 * Keeps the t_conversation table and ConversationsCache in step. Most reads are answered from the
 * cache, and most writes go to the database first and then to the cache. On first access of the
 * object, init loads every stored conversation with one joined query (group, last message,
 * profile, mute, stealth, prevent-capture), deletes the rows it treats as invalid and fills the
 * cache. Inserts and full updates build ContentValues, and while doing so the stealth and
 * prevent-capture helpers may write or delete rows in their own tables. Non-group conversations
 * get a contact number and profile attached, and the overloads that take a caller's database skip
 * part of this work.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.cursor.ZCursor
import com.zalrebex.project.core.dataaccess.database.ZSQLiteDatabase
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.PreventCaptureDao
import com.zalrebex.project.core.model.sms.StealthDao
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.ContactNumberInternalStatus
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.screens.ConversationManager

import java.util.ArrayList
import java.util.Date

object ConversationDao {
    /**
     * Log tag for every error caught in this object; it holds the simple class name.
     */
    private val TAG: String = ConversationDao::class.java.simpleName

    /**
     * Sixteen column names of t_conversation. The writes below also set columns that are not in
     * this list, such as TABLE_CONVERSATION_SERVER and c_conversation_unread_messages_count.
     */
    val conversationColumns: Array<String> = arrayOf(
        "c_conversation_id",
        "c_incomplete_text",
        "c_background",
        "c_last_message_id",
        "c_last_update_date",
        "c_group_id",
        "c_conv_pinned",
        "c_conv_pin_date",
        "is_outgoing_sms",
        "c_conversation_jid",
        "c_conversation_email",
        "c_conversation_last_message",
        "table_conv_is_notify_screen_rec",
        "TABLE_CONVERSATION_STEALTH_ID",
        "TABLE_CONVERSATION_PREVENT_CAPTURE_ID",
        "TABLE_CONVERSATION_LAST_REACTION_ID"
    )

    /**
     * Runs on first access to the object, so the first call to any method pays for a full table
     * load. That load may also delete rows, because getConversationsFromDb removes invalid ones
     * before the cache is filled.
     */
    init {
        val conversations: List<Conversation> = getConversationsFromDb(DatabaseHelper.readableDb)
        ConversationsCache.addConversations(conversations)
    }

    /**
     * Synchronized on the object, so two concurrent inserts cannot interleave the row insert and
     * the cache add. A null conversation or no writable database leaves both untouched, and any
     * exception is logged rather than thrown.
     */
    @Synchronized
    fun insert(conversation: Conversation?, isGroup: Boolean) {
        if (conversation == null) {
            return
        }
        try {
            val db = DatabaseHelper.writableDb ?: return
            // The group must be resolved before the ContentValues are built, because
            // insertConversationTable writes groupId into c_group_id.
            if (isGroup) {
                conversation.group = GroupDao.createAndGet(conversation.conversationJid)
                val group: Group? = conversation.group
                conversation.groupId = group?.filedId
            }
            val conversationInsertId: Long = db.insert("t_conversation", null, insertConversationTable(conversation))
            // The row id is copied back before the cache add, so the cached instance carries the
            // id that every later update uses in its WHERE clause.
            conversation.conversationFildId = conversationInsertId
            Log.i("DB_INSERT_ID", "CONVERSATION_INSERT_ID$conversationInsertId")

            // Contact, profile and mute are attached only after the insert, so they change the
            // in-memory object and not the stored row.
            setContactAndProfileIfNeeded(conversation)
            conversation.currentMute = ZangiMuteService.getInstance().getMute(conversation)
            // conversations with the system account are marked as system messages
            if (conversation.conversationJid == "15550100000" || conversation.conversationJid == "+15550100000") {
                conversation.systemMessage = true
            }
            // The cache gets the conversation only after a successful insert; an exception above
            // leaves the cache unchanged.
            ConversationsCache.addConversation(conversation)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
    }

    /**
     * Variant of insert for a caller-supplied database. It only resolves the group, writes the row
     * and sets its id. It does not attach a contact, profile or mute, does not mark the system
     * jid, and does not add the conversation to ConversationsCache.
     */
    @Synchronized
    fun insertOldMessages(conversation: Conversation?, isGroup: Boolean, db: ZSQLiteDatabase) {
        if (conversation == null) {
            return
        }

        try {
            if (isGroup) {
                conversation.group = GroupDao.createAndGet(conversation.conversationJid)
                val group: Group? = conversation.group
                conversation.groupId = group?.filedId
            }
            val conversationInsertId: Long = db.insert("t_conversation", null, insertConversationTable(conversation))
            conversation.conversationFildId = conversationInsertId
            Log.i("DB_INSERT_ID", "CONVERSATION_INSERT_ID$conversationInsertId")
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
    }

    /**
     * Builds the values for a new row. Pinned state and pin date are not included, so a new row
     * leaves them to the table's defaults. A null lastMessage is stored as an empty string, and
     * booleans are stored as 1 or 0.
     */
    private fun insertConversationTable(conversation: Conversation): ContentValues {
        val values = ContentValues()
        values.put("c_incomplete_text", conversation.incompleteText)
        values.put("c_background", conversation.backgroundPath)
        values.put("c_last_message_id", conversation.lastMessageId)
        values.put("c_last_update_date", conversation.lastUpdateDate)
        values.put("TABLE_CONVERSATION_LAST_REACTION_ID", conversation.lastReactionId)
        values.put("c_group_id", conversation.groupId)
        values.put("c_conversation_jid", conversation.conversationJid)
        values.put("c_conversation_email", conversation.displayEmail)
        if (conversation.lastMessage != null) {
            values.put("c_conversation_last_message", conversation.lastMessage)
        } else {
            values.put("c_conversation_last_message", "")
        }
        values.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)
        values.put("TABLE_CONVERSATION_SERVER", if (conversation.isFromServer) 1 else 0)
        values.put("c_conversation_unread_messages_count", conversation.unreadMsgCount)
        values.put("table_conv_is_notify_screen_rec", if (conversation.notifyScreenRec) 1 else 0)

        // Both helpers can write to other tables before the conversation row itself is inserted.
        contentValuesForStealth(conversation, values)

        contentValuesForPreventCapture(conversation, values)

        return values
    }

    /**
     * A preventCaptureId of -1 means the record is not stored yet, so it is passed to
     * insertOrUpdatePreventCapture, and the id read after that call goes into the row. A null
     * preventCapture deletes any record keyed by conversationId and stores -1 as the reference.
     */
    private fun contentValuesForPreventCapture(conversation: Conversation, values: ContentValues) {
        if (conversation.preventCapture != null) {
            if (conversation.preventCapture!!.preventCaptureId == -1L) {
                PreventCaptureDao.insertOrUpdatePreventCapture(conversation.preventCapture)
            }
            values.put("TABLE_CONVERSATION_PREVENT_CAPTURE_ID", conversation.preventCapture!!.preventCaptureId)
        } else {
            PreventCaptureDao.deletePreventCapture(conversation.conversationId)
            values.put("TABLE_CONVERSATION_PREVENT_CAPTURE_ID", -1)
        }
    }

    /**
     * Same pattern as the prevent-capture helper: a stealthId of -1 triggers insertOrUpdateStealth
     * before the id is read into the row. A null stealth deletes the stealth record for
     * conversationId and stores -1.
     */
    private fun contentValuesForStealth(conversation: Conversation, values: ContentValues) {
        if (conversation.stealth != null) {
            if (conversation.stealth!!.stealthId == -1L) {
                StealthDao.insertOrUpdateStealth(conversation.stealth)
            }
            values.put("TABLE_CONVERSATION_STEALTH_ID", conversation.stealth!!.stealthId)
        } else {
            StealthDao.deleteStealth(conversation.conversationId)
            values.put("TABLE_CONVERSATION_STEALTH_ID", -1)
        }
    }

    /**
     * Reads the database directly, not the cache, so rows that are missing from the cache are
     * included too. Rows come back in whatever order the query returns them, a null jid becomes an
     * empty string, and a missing database or a failed query gives an empty or partial list.
     */
    fun getAllJids(): List<String> {
        val jids: MutableList<String> = ArrayList()
        var c: ZCursor? = null
        try {
            val db = DatabaseHelper.readableDb
            if (db != null) {
                val projection = arrayOf("c_conversation_jid")
                c = db.query(
                    "t_conversation", projection, null, null, null, null, null
                )
                if (c != null && c.moveToFirst()) {
                    do {
                        var jid = c.getString(c.getColumnIndex("c_conversation_jid"))
                        if (jid == null) {
                            jid = ""
                        }
                        jids.add(jid)
                    } while (c.moveToNext())
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        } finally {
            if (c != null) {
                c.close()
            }
        }
        return jids
    }

    /**
     * Returns exactly what the cache's getAllUnReadConversations gives for searchKey; this object
     * does no filtering of its own.
     */
    fun getAllReadConversations(searchKey: String): List<Conversation?> {
        return ConversationsCache.getAllUnReadConversations(searchKey)
    }

    fun getAllUnreadMessagesCount(): Int {
        return ConversationsCache.getAllUnreadMessagesCount()
    }

    fun getConversations(): List<Conversation?> {
        return ConversationsCache.getAllConversations()
    }

    fun getVisibilityConversations(): List<Conversation?> {
        return ConversationsCache.getOnlyVisibilityConversations()
    }
    fun getVisibilityGroupConversations(): List<Conversation?> {
        return ConversationsCache.getOnlyVisibilityGroupConversation()
    }

    fun getHidedConversations(): List<Conversation?> {
        return ConversationsCache.getOnlyHidedConversations()
    }

    /**
     * A null id returns null without touching the cache. Any other id is looked up by numeric row
     * id, not by jid.
     */
    fun getSingleConversationById(conversationId: Long?): Conversation? {
        if (conversationId == null) {
            return null
        }
        return ConversationsCache.getConversation(conversationId)
    }

    /**
     * Same lookup as getConversationByChat: uid is used as the jid key, unchanged.
     */
    fun getConversationWithUid(uid: String?): Conversation? {
        return getConversationByChat(uid)
    }

    fun getGroupConversations(): List<Conversation?> {
        return ConversationsCache.getGroupConversations()
    }

    /**
     * Used by init to build the cache. The rows arrive newest first, and that order is kept in the
     * returned list. A null database gives an empty list, and a failure mid-way logs the error and
     * returns the rows gathered so far.
     */
    fun getConversationsFromDb(db: ZSQLiteDatabase?): List<Conversation> {
        val conversations: MutableList<Conversation> = ArrayList()
        if (db == null) {
            return conversations
        }
        var c: ZCursor? = null
        try {
            c = db.rawQuery(getConversationsRawQuery(), null)
            if (c != null && c.moveToFirst()) {
                do {
                    val conversation: Conversation = createConversationByCursor(c)
                    // A row counts as empty when it has no last message (msgId was null) and no
                    // draft text.
                    val isEmpty = conversation.zangiMessages == null && TextUtils.isEmpty(conversation.incompleteText)
                    // conversations without a jid or with a '+'-prefixed number are removed, empty ones are skipped
                    var shouldDelete = true
                    if (conversation.conversationJid != "") {
                        val contactNumber: ContactNumber? = conversation.contactNumber
                        val fullNumber: String? = contactNumber?.fullNumber
                        // Example: jid "123" whose contact fullNumber is "456" is kept. If either
                        // the jid or the fullNumber were "+123", the row is deleted. Jid "" is
                        // deleted too. Jid "123" with no message and no draft is neither returned
                        // nor deleted.
                        if ((fullNumber == null || !fullNumber.startsWith("+")) && !conversation.conversationJid.startsWith("+")) {
                            if (!isEmpty) conversations.add(conversation)
                            shouldDelete = false
                        }
                    }
                    if (shouldDelete) {
                        // Deletes by row id from the database only. The cache is not touched here,
                        // since it has not been filled yet during init.
                        deleteConversationById(conversation.conversationFildId)
                    }
                } while (c.moveToNext())
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        } finally {
            if (c != null) {
                c.close()
            }
        }
        return conversations
    }

    /**
     * SELECT * over all six joins, so Conversation, ZangiMessage and Mute each read their own
     * columns from the same cursor row. Ordering by c_last_update_date DESC puts the most recently
     * updated conversations first.
     */
    private fun getConversationsRawQuery(): String {
        val query = StringBuilder("SELECT * FROM ")
        query.append("t_conversation")
        query.append(getGroupRawQuery()).append(getMessageRawQuery())
        query.append(getProfileRawQuery()).append(getMuteRawQuery())
        query.append(getStealthRawQuery()).append(getPreventCaptureRawQuery())
        query.append(" ORDER BY ")
        query.append("c_last_update_date")
        query.append(" DESC ")
        return query.toString()
    }

    /**
     * Builds one conversation from the joined row. zangiMessages stays null when the joined
     * message has no msgId, which is how getConversationsFromDb detects empty conversations.
     */
    private fun createConversationByCursor(c: ZCursor): Conversation {
        val conversation = Conversation(c)
        val msg = ZangiMessage(c)
        val mute = Mute(c)
        conversation.currentMute = mute
        conversation.zangiMessages = msg.takeIf { it.msgId != null }

        if (conversation.group != null) {
            completeConversationForGroupChat(conversation, msg)
        } else {
            completeConversationForSingleChat(conversation, msg)
        }

        // A stored non-empty lastMessage is kept as is. Otherwise, unless a reaction is recorded
        // as the last event, the preview is taken from the joined message text, with a null text
        // passed as an empty string. Either path then attaches the contact number.
        if (conversation.lastMessage != null && conversation.lastMessage.length > 0) {
            setContactNumberToConversation(c, conversation)
            return conversation
        }

        if (conversation.lastReactionId == null) ConversationManager.setLastMessageToConversation(msg.msg ?: "", conversation)
        setContactNumberToConversation(c, conversation)
        return conversation
    }

    /**
     * Prefix match: mute item "123" also matches jid "12345". A conversation that matches more
     * than one mute item comes back once per match.
     */
    private fun getMuteRawQuery(): String {
        return " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
    }

    private fun getStealthRawQuery(): String {
        return " LEFT OUTER JOIN TABLE_STEALTH ON TABLE_STEALTH_ID = TABLE_CONVERSATION_STEALTH_ID"
    }

    private fun getPreventCaptureRawQuery(): String {
        return " LEFT OUTER JOIN TABLE_PREVENT_CAPTURE ON TABLE_PREVENT_CAPTURE_ID = TABLE_CONVERSATION_PREVENT_CAPTURE_ID"
    }

    private fun getProfileRawQuery(): String {
        // Joins the profile whose id equals the conversation jid;
        // StorageService.getProfileByCursor later reads those columns from this row.
        return " LEFT OUTER JOIN user_profile ON id = c_conversation_jid"
    }

    private fun getMessageRawQuery(): String {
        return " LEFT OUTER JOIN message ON c_last_message_id = message_id"
    }

    private fun getGroupRawQuery(): String {
        return " LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
    }

    fun isConversationCreated(chat: String): Boolean {
        return ConversationsCache.isConversationExist(chat)
    }

    /**
     * Marks the system jid, compared case-insensitively with or without "+". displayDate is taken
     * from the joined message time, and complete is always set to true.
     */
    private fun completeConversationForGroupChat(conv: Conversation, msg: ZangiMessage?) {
        if (conv.conversationJid != null && (conv.conversationJid
                .equals("15550100000", ignoreCase = true) || conv.conversationJid.equals("+15550100000", ignoreCase = true))
        ) {
            conv.systemMessage = true
        }
        msg?.also { conv.displayDate = Date(msg.time) }
        conv.complete = true
    }

    /**
     * The outer test passes for a number that is not numeric, is null, or contains the system jid;
     * only an exact match, with or without "+", sets systemMessage. For example, a number that
     * merely contains the system jid with an extra leading digit passes the outer test but is not
     * marked.
     */
    private fun completeConversationForSingleChat(conv: Conversation, msg: ZangiMessage) {
        val number: String? = ZangiEngineUtils.getNumberFromJid(conv.conversationJid)
        if (ZangiStringUtils.parseLong(number, -1L) == -1L || number == null || number.contains("15550100000") || number.contains("+15550100000")) {
            if (number != null && (number.equals("15550100000", ignoreCase = true) || number.equals("+15550100000", ignoreCase = true))) {
                conv.systemMessage = true
            }
        }
        conv.displayDate = Date(msg.time)
        conv.complete = true
    }

    /**
     * Reads the database directly and returns row ids in ascending order, so duplicate rows for
     * one jid come back oldest id first. A null jid or a null database returns an empty list.
     */
    fun getConversationsByJid(conversationJid: String?, database: ZSQLiteDatabase?): List<Long> {
        val conversationList: MutableList<Long> = ArrayList()
        if (conversationJid == null) {
            return conversationList
        }
        var c: ZCursor? = null
        if (database != null) {
            try {
                val whereClause = "SELECT * FROM t_conversation WHERE c_conversation_jid = ? ORDER BY c_conversation_id ASC "
                c = database.rawQuery(whereClause, arrayOf(conversationJid))
                if (c != null && c.moveToFirst()) {
                    do {
                        val id: Long = c.getLong(c.getColumnIndex("c_conversation_id"))
                        conversationList.add(id)
                    } while (c.moveToNext())
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.message)
            } finally {
                if (c != null) {
                    c.close()
                }
            }
        }
        return conversationList
    }

    /**
     * Last element of the cache's list, or null when the cache is empty; which conversation that
     * is depends on the order the cache keeps.
     */
    val lastItem: Conversation?
        get() {
            val conversationList: List<Conversation?> = ConversationsCache.getAllConversations()
            return conversationList.lastOrNull()
        }

    /**
     * Saves the draft together with the reply and edit message ids, then refreshes the cache. It
     * returns true only when the database write and the cache update both finished without an
     * exception.
     */
    fun updateIncompleteText(conversation: Conversation): Boolean {
        var isUpdated = false
        try {
            val db = DatabaseHelper.writableDb ?: return false
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_reply_message_id", conversation.replyMessageId)
            values.put("c_edit_message_id", conversation.editMessageId)
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            ConversationsCache.addOrUpdateConversation(conversation)
            isUpdated = true
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
        return isUpdated
    }

    /**
     * Rewrites most columns of the row matched by conversationFildId, but not
     * table_conv_is_notify_screen_rec. It then re-attaches the contact and profile and refreshes
     * the cache. The result is false only for a null conversation or no writable database; a
     * failure inside the try is logged and still returns true.
     */
    fun update(conversation: Conversation?): Boolean {
        if (conversation == null) {
            return false
        }
        try {
            val db = DatabaseHelper.writableDb ?: return false
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("TABLE_CONVERSATION_LAST_REACTION_ID", conversation.lastReactionId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)
            values.put("TABLE_CONVERSATION_SERVER", if (conversation.isFromServer) 1 else 0)
            values.put("c_conversation_unread_messages_count", conversation.unreadMsgCount)

            contentValuesForStealth(conversation, values)

            contentValuesForPreventCapture(conversation, values)

            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            setContactAndProfileIfNeeded(conversation)
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
        return true
    }

    /**
     * Writes only the prevent-capture reference, which may first insert or delete a
     * prevent-capture record, then refreshes the cache. An exception is dropped without logging.
     */
    fun updateConversationPreventCaptureState(conversation: Conversation?) {
        if (conversation == null) {
            return
        }
        try {
            val db = DatabaseHelper.writableDb ?: return
            val values = ContentValues()
            contentValuesForPreventCapture(conversation, values)

            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (ex: Exception) {
        }
    }

    /**
     * Writes only the stealth reference, with the same insert-or-delete side effect as the full
     * writes, then refreshes the cache. An exception is dropped without logging.
     */
    fun updateConversationStealthTime(conversation: Conversation?) {
        if (conversation == null) {
            return
        }
        try {
            val db = DatabaseHelper.writableDb ?: return
            val values = ContentValues()
            contentValuesForStealth(conversation, values)
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (ex: Exception) {
        }
    }

    /**
     * The in-memory object is changed before the database is checked, so it shows the new state
     * even when this returns false. pinnedDate is set to the current time on both pin and unpin,
     * and a null isPinned counts as unpinned.
     */
    fun updateConversationPinned(conversation: Conversation?, isPinned: Boolean?): Boolean {
        if (conversation == null) {
            return false
        }
        conversation.isPinned = isPinned ?: false
        conversation.pinnedDate = System.currentTimeMillis()
        var isUpdated = false
        try {
            val db = DatabaseHelper.writableDb ?: return false
            val values = ContentValues()
            values.put("c_conv_pinned", if (isPinned == true) 1 else 0)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            ConversationsCache.addOrUpdateConversation(conversation)
            isUpdated = true
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
        return isUpdated
    }

    /**
     * Writes only the flag. The cache is not refreshed, and the result is true unless the
     * conversation is null or there is no writable database.
     */
    fun updateNotifyScreenRec(conversation: Conversation?): Boolean {
        if (conversation == null) {
            return false
        }
        try {
            val db = DatabaseHelper.writableDb ?: return false
            val values = ContentValues()
            values.put("table_conv_is_notify_screen_rec", if (conversation.notifyScreenRec) 1 else 0)
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
        } catch (ex: Exception) {
        }
        return true
    }

    /**
     * Subset write for a caller-supplied database: no pin, outgoing, server, unread, stealth or
     * prevent-capture columns. It refreshes the cache through updateConversation rather than
     * addOrUpdateConversation.
     */
    fun updateOldMessages(conversation: Conversation, db: ZSQLiteDatabase) {
        try {
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("TABLE_CONVERSATION_LAST_REACTION_ID", conversation.lastReactionId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            ConversationsCache.updateConversation(conversation)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
    }

    /**
     * Like update but on the caller's database. It omits the server flag and the unread count and
     * does not re-attach the contact; the stealth and prevent-capture helpers still run and may
     * write their own tables.
     */
    fun update(conversation: Conversation?, db: ZSQLiteDatabase): Boolean {
        if (conversation == null) {
            return false
        }
        try {
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("TABLE_CONVERSATION_LAST_REACTION_ID", conversation.lastReactionId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)

            contentValuesForStealth(conversation, values)

            contentValuesForPreventCapture(conversation, values)

            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
        return true
    }

    /**
     * Writes only the preview text and the last reaction id, with a null preview stored as an
     * empty string.
     */
    fun updateLastMessage(conversation: Conversation?): Boolean {
        if (conversation == null) {
            return false
        }
        try {
            val db = DatabaseHelper.writableDb ?: return false
            val values = ContentValues()
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            values.put("TABLE_CONVERSATION_LAST_REACTION_ID", conversation.lastReactionId)
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
        return true
    }

    /**
     * Cache lookup by jid with no "+" removal, unlike createEmptyConversationForDraftText and
     * createAndGetConversation, so "+123" and "123" are different keys here.
     */
    fun getConversationByChat(conversationUid: String?): Conversation? {
        if (conversationUid == null) {
            return null
        }
        return ConversationsCache.getConversation(conversationUid)
    }

    /**
     * Looked up again on every access, not stored.
     */
    private val context: Context
        get() = MainApplication.getMainContext()

    private fun setProfileToContactNumber(c: ZCursor, contactNumber: ContactNumber) {
        val profile = StorageService.getProfileByCursor(c)
        contactNumber.setProfile(profile)
    }

    /**
     * Throws on a null conversation. Groups and an empty conversationId are skipped. When no
     * contact number with a non-zero id is found, an internal number is created for
     * conversationId, and the profile comes from the current cursor row.
     */
    private fun setContactNumberToConversation(c: ZCursor, conversation: Conversation?) {
        if (conversation!!.isGroup || conversation.conversationId == "") {
            return
        }
        var contactNumber: ContactNumber? = ContactNumberDao.getContactNumber(conversation.conversationId, conversation.displayEmail)
        if (contactNumber?.id == null || contactNumber.id == 0L) {
            if (!conversation.isGroup) {
                contactNumber = StorageService.createInternalNumberIfNeeded(conversation.conversationId, null)
                conversation.createContactNumberForConversationIfNeeded()
            }
        }
        if (contactNumber != null) {
            setProfileToContactNumber(c, contactNumber)
            contactNumber.addConversation(conversation)
        }
    }

    /**
     * Every "+" is removed before the cache lookup, e.g. "+123" looks up "123". On a cache hit
     * only the draft text is copied into the cached instance, which is returned instead of the
     * argument; otherwise the argument is stored under that jid.
     */
    fun createEmptyConversationForDraftText(conversation: Conversation): Conversation {
        val jid: String =
            if (conversation.conversationJid.startsWith("+")) {
                conversation.conversationJid.replace("+", "")
            } else {
                conversation.conversationJid
            }
        val temp =  ConversationsCache.getConversation(jid)
        if (temp != null){
            temp.incompleteText = conversation.incompleteText
            return temp
        }
        conversation.conversationJid = jid
        insert(conversation, conversation.isGroup)
        return conversation
    }

    /**
     * Only delegates; the conversation must be non-null, or the !! below throws.
     */
    private fun setContactAndProfileIfNeeded(conversation: Conversation?) {
        getAndSetContactNumberToConversation(conversation)
    }

    /**
     * Looks the contact up by jid and email, falling back to the conversation's own creation. That
     * fallback must return non-null, or addConversation throws at the !!.
     */
    private fun getAndSetContactNumberToConversation(c: Conversation?) {
        if (c!!.isGroup) {
            return
        }
        var contactNumber: ContactNumber? = StorageService.getContactNumber(c.conversationJid, c.displayEmail)
        if (contactNumber == null) {
            contactNumber = c.createContactNumberForConversationIfNeeded()
        }
        getAndSetProfileToConversation(contactNumber)
        contactNumber!!.addConversation(c)
    }

    /**
     * A contact without fullNumber gets no profile. When the service has no profile for the
     * number, an empty Profile is attached, so the profile is not left null.
     */
    private fun getAndSetProfileToConversation(contactNumber: ContactNumber?) {
        if (contactNumber!!.fullNumber == null) {
            return
        }
        var profile = ZangiProfileServiceImpl.getInstance().getUserProfile(contactNumber.fullNumber)
        profile = if (profile != null) profile else Profile()
        contactNumber.profile = profile
    }

    fun getConversationByEmail(email: String?): Conversation? {
        if (email == null) {
            return null
        }
        return ConversationsCache.getConversationByEmail(email)
    }

    /**
     * An empty chatUid returns null. Every "+" is removed, so "+1+2" becomes "12". A cache hit is
     * returned as is, without applying email or isFromServer. Otherwise a new conversation is
     * built and inserted; for a non-group chat a contact number is created first, and if isZangi
     * is not 1 it is marked internal and saved.
     */
    fun createAndGetConversation(chatUid: String, email: String?, isGroup: Boolean, isFromServer: Boolean): Conversation? {
        var chatUid = chatUid
        if (chatUid == "") {
            return null
        }

        chatUid = if (chatUid.startsWith("+")) {
            chatUid.replace("+", "")
        } else {
            chatUid
        }

        var conv: Conversation? = ConversationsCache.getConversation(chatUid)
        if (conv == null) {
            conv = Conversation()
            conv.conversationJid=(chatUid)
            conv.displayEmail=(email)
            conv.backgroundPath=("")
            conv.isFromServer=(isFromServer)
            // The plus signs are already removed, so only the bare system jid needs to be compared
            // here.
            conv.systemMessage=(chatUid == "15550100000")
            if (!isGroup) {
                val contactNumber = ContactNumberDao.createContactNumberIfNeeded(chatUid, email)
                if (contactNumber.isZangi != 1) {
                    contactNumber.zangi = ContactNumberInternalStatus.internalNumber.value
                    StorageService.addOrUpdateContactNumber(contactNumber)
                    StorageService.setNotSyncedContacsOfContactNumber(contactNumber)
                }
            }
            insert(conv, isGroup)
        }
        return conv
    }

    /**
     * Deletes every row with that jid. The cache entry is removed even when there is no writable
     * database; an exception from the delete skips the cache removal.
     */
    fun deleteConversation(conversationUid: String?) {
        if (conversationUid == null) return
        try {
            val db = DatabaseHelper.writableDb
            if (db != null) {
                db.delete("t_conversation", "c_conversation_jid = ?", arrayOf(conversationUid))
            }
            ConversationsCache.deleteConversation(conversationUid)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
    }

    /**
     * Database only; the cache still holds the conversation after this call.
     */
    fun deleteConversationById(id: Long) {
        try {
            val db = DatabaseHelper.writableDb
            db?.delete("t_conversation", "c_conversation_id = " + id, null)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
    }

    /**
     * Clears the table and then the cache. If the delete throws, the cache is left as it was.
     */
    fun deleteAll() {
        try {
            val db = DatabaseHelper.writableDb
            db?.delete("t_conversation", null, null)
            ConversationsCache.deleteAllConversations()
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * Database only: the cache is not updated and nothing is returned. Unlike the other writers
     * there is no try, so a database exception reaches the caller.
     */
    fun updateConversationUnreadMessageCount(conversation: Conversation?) {
        if (conversation == null) {
            Log.e(TAG, "updateConversationUnreadMessageCount conversation == null")
            return
        }
        val values = ContentValues()
        values.put("c_conversation_unread_messages_count", conversation.unreadMsgCount)
        val db = DatabaseHelper.writableDb ?: return
        db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
    }

    /**
     * Answered from the cache for the given chat key; the database is not read.
     */
    fun getUnreadMessagesCount(chat: String): Int {
        return ConversationsCache.getUnreadMessagesCount(chat)
    }
}
