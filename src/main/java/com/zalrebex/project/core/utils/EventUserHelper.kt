package com.zalrebex.project.core.utils

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.contactutils.ContactList

/** Who an event message is about: whether the user sent it, and the name of the other person. */
class EventUserHelper(private val message: ZangiMessage) {

    /** Whether the signed-in user sent the message. */
    fun isUserMe(): Boolean = !message.isIncoming

    /** The other person's contact name, else their number: the recipient of a sent message, the sender of one received. */
    fun getUserDisplayName(): String {
        val number = (if (isUserMe()) message.to else message.from) ?: ""
        val contact = ContactList.getContactByFullNumberOrEmail(number, null)
        return contact?.displayNameWithoutNumber?.takeIf { it.isNotEmpty() } ?: number
    }
}
