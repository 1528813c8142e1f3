/*
 * Holds one Conversation per jid in a map guarded by this object's monitor, and answers lookups,
 * filtered lists and unread counts from it. Adds, updates and deletes change the map under the
 * lock. Every list query goes through getAllConversations, which copies and sorts the values under
 * the lock, so the unsynchronized filters work on that copy rather than the live map. Lookups by
 * row id or e-mail scan all values.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.sms.Conversation

/** The conversations in memory, by jid, as ConversationDao loaded and changed them; lists come newest first. */
object ConversationsCache {
    /**
     * Keyed by conversationId. LinkedHashMap keeps insertion order, but the lists handed out are
     * sorted by lastUpdateDate instead.
     */
    private val byJid = LinkedHashMap<String, Conversation>()

    @Synchronized
    fun addConversations(conversations: List<Conversation>) = conversations.forEach { addConversation(it) }

    @Synchronized
    fun addConversation(conversation: Conversation) {
        // A conversation whose conversationId is already present replaces the stored one, so
        // adding the same chat twice still leaves one entry.
        byJid[conversation.conversationId] = conversation
    }

    /**
     * Same as addConversation: there is no separate update path, and the put replaces by jid.
     */
    fun addOrUpdateConversation(conversation: Conversation) = addConversation(conversation)

    fun updateConversation(conversation: Conversation) = addConversation(conversation)

    @Synchronized
    fun getConversation(id: Long): Conversation? = byJid.values.firstOrNull { it.conversationFildId == id }

    @Synchronized
    fun getConversation(jid: String): Conversation? = byJid[jid]

    @Synchronized
    fun getConversationByEmail(email: String): Conversation? = byJid.values.firstOrNull { it.displayEmail.equals(email, ignoreCase = true) }

    @Synchronized
    fun isConversationExist(jid: String): Boolean = byJid.containsKey(jid)

    @Synchronized
    fun getAllConversations(): List<Conversation?> = byJid.values.sortedByDescending { it.lastUpdateDate }

    /** The chats the list shows: those not hidden behind the hide code (visibilityStatus 0). */
    fun getOnlyVisibilityConversations(): List<Conversation?> = getAllConversations().filter { it?.visibilityStatus == 0 }

    fun getOnlyVisibilityGroupConversation(): List<Conversation?> = getGroupConversations().filter { it?.visibilityStatus == 0 }

    /** The hidden chats. */
    fun getOnlyHidedConversations(): List<Conversation?> = getAllConversations().filter { it != null && it.visibilityStatus != 0 }

    fun getGroupConversations(): List<Conversation?> = getAllConversations().filter { it?.isGroup == true }

    /** The chats with unread messages whose jid or e-mail address contains [searchKey]. */
    fun getAllUnReadConversations(searchKey: String): List<Conversation?> = getAllConversations().filter {
        it != null && it.unreadMsgCount > 0 &&
            (it.conversationId.contains(searchKey, true) || it.displayEmail?.contains(searchKey, true) == true)
    }

    /**
     * Sums over the sorted copy, so a chat with 3 unread and one with 2 give 5.
     */
    fun getAllUnreadMessagesCount(): Int = getAllConversations().sumOf { it?.unreadMsgCount ?: 0 }

    @Synchronized
    fun getUnreadMessagesCount(jid: String): Int = byJid[jid]?.unreadMsgCount ?: 0

    @Synchronized
    fun deleteConversation(jid: String) {
        byJid.remove(jid)
    }

    @Synchronized
    fun deleteAllConversations() = byJid.clear()
}
