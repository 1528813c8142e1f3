package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.core.utils.onGlobalThread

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

    /** The contact lists are read again next time they are shown. */
    private var reloadData = false

    fun setNeedToReloadData(value: Boolean) {
        reloadData = value
    }

    /** Asks the server which numbers of [contact] are app users'; marks those and hands the answer to [callback]. */
    fun checkContactNumbersForZangi(contact: Contact, callback: (CheckNumbersResponse) -> Unit) {
        val numbers = contact.contactNumbers.mapNotNull { it.fullNumber }
        val emails = contact.contactNumbers.mapNotNull { it.email }
        CheckNumbersRequest(numbers, emails).sendRequestAsync { response, _, _ ->
            val result = CheckNumbersResponse(response as? List<*>)
            for (answer in result.numbers.filter { it.registered }) {
                contact.contactNumbers.firstOrNull { it.fullNumber != null && it.fullNumber == answer.fullNumber }?.let {
                    it.zangi = 1
                    ContactNumberDao.addOrUpdate(it)
                }
            }
            callback(result)
        }
    }

    /**
     * Gives the contact [identifire] the app ID [numbers] (in place of [oldNumber]) on the server and, once the server
     * took them, in memory and in the store; [callback] tells whether the server took them.
     */
    fun createIdNumberAndSendServer(identifire: String?, numbers: List<String>, oldNumber: String?, callback: (Boolean) -> Unit) {
        val contact = ContactList.getContactByIdentifire(identifire)
        if (contact == null) {
            callback(false)
            return
        }
        sendIdNumbers(identifire, numbers, oldNumber, "add", callback) {
            contact.idNumbers.filter { it.fullNumber == oldNumber }.forEach { contact.removeContactNumberObject(it); ContactNumberDao.delete(it) }
            for (number in numbers) {
                val idNumber = ContactNumber()
                idNumber.number = "+" + number.removePrefix("+")
                idNumber.fullNumber = number.removePrefix("+")
                idNumber.zangi = 1
                idNumber.isIdNumber = true
                contact.addContactNumberObject(idNumber)
                ContactNumberDao.addOrUpdate(idNumber)
            }
        }
    }

    /** Takes the app ID [numbers] off the contact [identifire] on the server and, once it took that, here too; [callback] tells whether it did. */
    fun deleteIdNumber(identifire: String?, numbers: List<String>, callback: (Boolean) -> Unit) {
        val contact = ContactList.getContactByIdentifire(identifire)
        val removed = contact?.idNumbers?.filter { numbers.contains(it.fullNumber) }.orEmpty()
        if (removed.isEmpty()) {
            callback(false)
            return
        }
        sendIdNumbers(identifire, numbers, null, "remove", callback) {
            removed.forEach { contact?.removeContactNumberObject(it); ContactNumberDao.delete(it) }
        }
    }

    /** Sends the ID number change off the main thread; [change] runs once the server took it, then [callback] gets whether it did. */
    private fun sendIdNumbers(identifire: String?, numbers: List<String>, oldNumber: String?, action: String, callback: (Boolean) -> Unit, change: () -> Unit) {
        onGlobalThread {
            val taken = ZangiHTTPServices.getInstance().sendIdNumbers(identifire, numbers.joinToString(","), oldNumber, action)?.isOk == true
            if (taken) change()
            callback(taken)
        }
    }
}
