// Stand-in for the messaging (signalling) server (not reachable here): a small working replacement in memory. The app's
// link (SignalingService) connects as a user that ApiServer knows, and each packet it sends is answered there: a chat
// message goes to the link of each recipient, or is kept for them until theirs connects, and is answered as delivered;
// a group request is applied to the groups kept here, or refused as the server refuses it; a pin or unpin is kept for
// its chat. sendMessage hands a user a message from another number, as that user's app would send it.
package com.zalrebex.project.server

import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.screens.sms.ZMessagePinManager
import java.util.UUID

object MessagingServer {
    private class Room {
        val members = LinkedHashMap<String, MemberRole>()
        val rules = HashMap<GroupCommand, MemberConfigeState>()
    }

    private val links = HashMap<String, (Any) -> Unit>()
    private val kept = HashMap<String, MutableList<ZangiMessage>>()
    private val rooms = HashMap<String, Room>()
    private val pins = HashMap<String, MutableSet<String>>()

    /** Connects the link of the user [number] when [secret] is theirs; it gets what was kept for them at once. */
    @Synchronized
    fun connect(number: String, secret: String?, inbox: (Any) -> Unit): Boolean {
        if (!ApiServer.isUser(number, secret)) return false
        links[number] = inbox
        kept.remove(number)?.forEach(inbox)
        return true
    }

    @Synchronized
    fun disconnect(number: String) {
        links.remove(number)
    }

    /** Takes [packet] from the link of [from] and answers it there; false when that link is not connected. */
    @Synchronized
    fun receive(from: String, packet: Any): Boolean {
        val inbox = links[from] ?: return false
        val error = when (packet) {
            is ZangiMessage -> deliver(from, packet)
            is RoomManager.RoomRequest -> apply(from, packet)
            is ZMessagePinManager.PinPacket -> pin(packet)
            else -> "Unknown packet."
        }
        inbox(SignalingService.Answer(packet, error))
        return true
    }

    /** Hands the user [to] a message from [from] ([type] with [text], and [info] such as a gift's months). */
    @Synchronized
    fun sendMessage(from: String, to: String, text: String, type: MessageType = MessageType.text, info: String? = null) {
        val time = System.currentTimeMillis()
        deliver(from, ZangiMessage().also { it.msgId = UUID.randomUUID().toString(); it.chat = to; it.msg = text; it.messageType = type; it.msgInfo = info; it.time = time })
    }

    /** The messages kept for [number] until its link connects. */
    @Synchronized
    fun keptFor(number: String): List<ZangiMessage> = kept[number].orEmpty().toList()

    /** The ids of the messages pinned in [chat]. */
    @Synchronized
    fun pinned(chat: String): Set<String> = pins[chat].orEmpty().toSet()

    /** Forgets every link, message, group and pin (ApiServer.stop). */
    @Synchronized
    fun forget() {
        links.clear()
        kept.clear()
        rooms.clear()
        pins.clear()
    }

    /** Sends [message] of [from] to its chat's other side, or to every other member of its group. */
    private fun deliver(from: String, message: ZangiMessage): String? {
        val chat = message.chat ?: return "No recipient."
        val recipients = if (message.isGroup) rooms[chat]?.members?.keys?.minus(from) ?: return "No such group." else listOf(chat)
        for (to in recipients) {
            val copy = ZangiMessage().also {
                it.msgId = message.msgId; it.messageType = message.messageType; it.msg = message.msg; it.msgInfo = message.msgInfo
                it.extra = message.extra; it.rel = message.rel; it.time = message.time; it.isEdited = message.isEdited
                it.stealthTime = message.stealthTime; it.isGroup = message.isGroup; it.from = from; it.to = to
                it.chat = if (message.isGroup) chat else from
            }
            links[to]?.invoke(copy) ?: kept.getOrPut(to) { ArrayList() }.add(copy)
        }
        return null
    }

    /** A group request of [from]: create (its owner), member rules (admins), add member (admins, or all when allowed), delete (owner). */
    private fun apply(from: String, request: RoomManager.RoomRequest): String? {
        val jid = request.conversationJid
        if (request.command == GroupCommand.create) {
            if (rooms.containsKey(jid)) return "The group exists already."
            val members = (request.value as Pair<*, *>).second as List<*>
            rooms[jid] = Room().apply { this.members[from] = MemberRole.OWNER; members.forEach { this.members.putIfAbsent(it as String, MemberRole.MEMBER) } }
            return null
        }
        val room = rooms[jid] ?: return "No such group."
        val role = room.members[from] ?: return "Not a member of the group."
        val admin = role != MemberRole.MEMBER
        when (request.command) {
            GroupCommand.memberEditName, GroupCommand.memberEditAvatar, GroupCommand.memberAddMember ->
                if (admin) room.rules[request.command] = request.value as MemberConfigeState else return "Only admins change the group's settings."
            GroupCommand.addMember ->
                if (admin || room.rules[GroupCommand.memberAddMember] == MemberConfigeState.ALL_MEMBERS) room.members.putIfAbsent(request.value as String, MemberRole.MEMBER)
                else return "Only admins add members."
            GroupCommand.delete -> if (role == MemberRole.OWNER) rooms.remove(jid) else return "Only the owner deletes the group."
            else -> return "Unknown request."
        }
        return null
    }

    private fun pin(packet: ZMessagePinManager.PinPacket): String? {
        val chat = pins.getOrPut(packet.chat ?: return "No chat.") { LinkedHashSet() }
        when {
            packet.msgId == null -> chat.clear()
            packet.pinned -> chat.add(packet.msgId)
            else -> chat.remove(packet.msgId)
        }
        return null
    }
}
