package com.zalrebex.project.core.model.sms

/** One member of a group chat: the member's jid and role; two members are equal when both match. */
data class GroupMember(val memberJid: String?, val memberType: MemberRole)
