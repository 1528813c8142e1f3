package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.SignalingService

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
     * requestFaild; else, when [conversation] is that group, the change is applied to it and they get requestResponce.
     */
    fun onRequestAnswer(conversationJid: String, command: GroupCommand, errorMessage: String?) {
        val request = synchronized(pending) { pending.remove(conversationJid to command) } ?: return
        val targets = synchronized(models) { models.toList() }
        if (errorMessage != null) {
            targets.forEach { it.requestFaild(command, conversationJid, errorMessage) }
            return
        }
        val group = conversation?.takeIf { it.conversationJid == conversationJid } ?: return
        val configuration = group.group?.configuration
        val state = request.value as? MemberConfigeState
        when (command) {
            GroupCommand.memberEditName -> configuration?.editNameState = state
            GroupCommand.memberEditAvatar -> configuration?.editPhotoState = state
            GroupCommand.memberAddMember -> configuration?.addMemberState = state
            GroupCommand.addMember -> group.group?.let { it.actualMembers = it.allMembers + GroupMember(request.value as String, MemberRole.MEMBER) }
            else -> {}
        }
        targets.forEach { it.requestResponce(command, group, null) }
    }
}
