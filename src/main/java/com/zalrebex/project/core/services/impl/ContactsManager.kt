package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper

/** The user's contacts. */
object ContactsManager {
    private var started = false
    private var avatarObserversAdded = false

    /** Starts keeping the contacts for the signed-in user, and their avatars up to date (once per run). */
    fun start() {
        started = true
        if (!avatarObserversAdded) {
            avatarObserversAdded = true
            ContactsManagerHelper.initalisate()
        }
    }

    fun resetSettings() {
        started = false
    }

    /** Numbers the server gives to accounts registered by e-mail start with 999, a code no country has. */
    fun isDummyNumber(number: String?): Boolean = number != null && number.startsWith("999")

    /** The phone contact with this E.164 number (with or without "+") or e-mail address. */
    fun getContactByNumber(number: String?): Contact? = ContactList.getContactByFullNumberOrEmail(number, number)
}
