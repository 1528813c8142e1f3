package com.zalrebex.project.core.managers

import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.contactutils.ContactList

/** Sends the changed phone contacts to the server's number check. */
object ContactsManagerSync {
    /** Checks the numbers of every contact not synced since it changed. */
    fun syncContact() {
        for (contact in ContactList.getContacts().filter { !it.synced }) {
            ContactsManager.checkContactNumbersForZangi(contact) { contact.synced = true }
        }
    }
}
