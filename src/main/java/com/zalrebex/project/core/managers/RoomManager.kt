package com.zalrebex.project.core.managers

import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.dataaccess.dao.GroupDao
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter

/**
 * The group requests: each goes over the messaging link and stays pending until the server answers
 * ([onRequestAnswer]); the screens that follow groups ([RoomModel]) hear the outcome.
 */
object RoomManager {

    /** A group request as the messaging link carries it. */
    data class RoomRequest(val conversationJid: String, val command: GroupCommand, val value: Any?)

    /** The group whose settings are on screen. */
    var conversation: Conversation? = null

    private val models = mutableListOf<RoomModel>()
    private val pending = mutableMapOf<Pair<String, GroupCommand>, RoomRequest>()

    fun addModel(model: RoomModel) {
        synchronized(models) { if (!models.contains(model)) models.add(model) }
    }

    fun removeModel(model: RoomModel) {
        synchronized(models) { models.remove(model) }
    }

    /** Whether a [command] request for the group [conversationJid] waits for the server's answer. */
    fun checkRequest(conversationJid: String?, command: GroupCommand): Boolean =
        conversationJid != null && synchronized(pending) { pending.containsKey(conversationJid to command) }

    /** Asks the server to let only the admins, or every member, do what [command] names. */
    fun changeMemberSettings(conversation: Conversation, state: MemberConfigeState, command: GroupCommand) {
        send(RoomRequest(conversation.conversationJid ?: return, command, state))
    }

    /** Asks the server to add [memberJid] (a number) to the group [conversationJid] as a member. */
    fun addMember(conversationJid: String, memberJid: String) {
        send(RoomRequest(conversationJid, GroupCommand.addMember, memberJid))
    }

    /** Asks the server to make the group [conversationJid] named [name], with the user as its owner and [members] (numbers). */
    fun createGroup(conversationJid: String, name: String, members: List<String>) {
        send(RoomRequest(conversationJid, GroupCommand.create, name to members))
    }

    /** Asks the server to delete the group [conversationJid]; [email] is the owner's. */
    fun deleteGroup(conversationJid: String, email: String?) {
        send(RoomRequest(conversationJid, GroupCommand.delete, email))
    }

    private fun send(request: RoomRequest) {
        synchronized(pending) { pending[request.conversationJid to request.command] = request }
        SignalingService.sendPacket(request)
    }

    /**
     * The server's answer to the pending [command] of [conversationJid]: with [errorMessage] the models get
     * requestFaild; else the change is applied to that group (a created one is stored with its members; else [conversation]
     * when it is that group, else the stored one; a deleted one leaves the store and the chats list) and they get
     * requestResponce.
     */
    fun onRequestAnswer(conversationJid: String, command: GroupCommand, errorMessage: String?) {
        val request = synchronized(pending) { pending.remove(conversationJid to command) } ?: return
        val targets = synchronized(models) { models.toList() }
        if (errorMessage != null) {
            targets.forEach { it.requestFaild(command, conversationJid, errorMessage) }
            return
        }
        val group = (if (command == GroupCommand.create) ConversationDao.createAndGetConversation(conversationJid, null, true, false)
            else conversation?.takeIf { it.conversationJid == conversationJid } ?: StorageService.getConversationItemByChat(conversationJid)) ?: return
        val configuration = group.group?.configuration
        val state = request.value as? MemberConfigeState
        when (command) {
            GroupCommand.memberEditName -> configuration?.editNameState = state
            GroupCommand.memberEditAvatar -> configuration?.editPhotoState = state
            GroupCommand.memberAddMember -> configuration?.addMemberState = state
            GroupCommand.addMember -> group.group?.let { it.actualMembers = it.allMembers + GroupMember(request.value as String, MemberRole.MEMBER); GroupDao.update(it) }
            GroupCommand.create -> group.group?.let { created ->
                val (name, members) = request.value as Pair<*, *>
                created.name = name as String
                created.actualMembers = listOf(GroupMember(AppUserManager.getUserNumber(), MemberRole.OWNER)) + (members as List<*>).map { GroupMember(it as String, MemberRole.MEMBER) }
                GroupDao.update(created)
            }
            GroupCommand.delete -> ConversationDao.deleteConversation(conversationJid)
            else -> {}
        }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, conversationJid)
        targets.forEach { it.requestResponce(command, group, null) }
    }
}
