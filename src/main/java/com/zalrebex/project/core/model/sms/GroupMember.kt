package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.model.contact.ContactNumber

/** One member of a group chat: the member's jid and role; two members are equal when both match. */
data class GroupMember(val memberJid: String?, val memberType: MemberRole) {
    /** The member's entry in the phone's contacts, or the number alone. */
    var contactNumber: ContactNumber? = null
}
