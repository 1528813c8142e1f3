/*
 * The list is cached in contacts and tied to the context it was loaded for. A content observer on
 * the phone book clears the cache, so the next getContacts reads everything again. load reads
 * names, phone numbers and e-mail rows, groups them by contact id, adds the stored ID numbers and
 * favourite flags, and drops contacts that have no entries. Every lookup goes through getContacts,
 * so any of them may run a full load on the calling thread.
 */
package com.zalrebex.project.core.utils.contactutils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.dataaccess.dao.FavoriteContactDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import java.util.Locale

/**
 * The phone's contacts as the app keeps them: read from the contacts provider on first use (when the app may read
 * contacts) and read again after the phone book changes, each with the ID numbers stored for it.
 */
object ContactList {
    private val TAG = ContactList::class.java.canonicalName

    /**
     * Null means not loaded, or cleared by a phone book change.
     */
    private var contacts: List<Contact>? = null
    private var observer: ContentObserver? = null
    private var loadedFor: Context? = null

    /** All contacts that have a number or an e-mail address, in the phone book's name order, read once per app start. */
    @Synchronized
    fun getContacts(): List<Contact> {
        // A different main context drops both the cache and the observer reference, so load
        // registers a new observer.
        if (loadedFor !== MainApplication.mainContext) {
            contacts = null
            observer = null
        }
        // The list is cached only while the contacts permission is held. An empty list read
        // without it is not kept, so the first call after the permission is granted loads the
        // contacts.
        return contacts ?: load().also { if (canReadContacts()) { contacts = it; loadedFor = MainApplication.mainContext } }
    }

    /** The contact with this id in the phone's contacts. */
    fun getContactByIdentifire(identifire: String?): Contact? =
        if (identifire.isNullOrEmpty()) null else getContacts().firstOrNull { it.getIdentifire() == identifire }

    /** The contact entry with this E.164 number (with or without "+"), else the one with this e-mail address. */
    fun getContactNumber(fullNumber: String?, email: String?): ContactNumber? {
        val numbers = getContacts().flatMap { it.getContactNumbers() }
        val number = fullNumber?.removePrefix("+")
        // Numbers are compared without "+", so "+123" and "123" find the same entry. Every
        // contact's numbers are tried before any e-mail. E-mail is compared ignoring case, and the
        // first match in name order wins.
        return numbers.firstOrNull { !number.isNullOrEmpty() && it.fullNumber == number }
            ?: numbers.firstOrNull { !email.isNullOrEmpty() && it.email.equals(email, ignoreCase = true) }
    }

    /** The contact that has this E.164 number (with or without "+"), else the one with this e-mail address. */
    fun getContactByFullNumberOrEmail(fullNumber: String?, email: String?): Contact? =
        getContactNumber(fullNumber, email)?.firstContact

    /** Makes [contact] a favourite or no longer one, in the app's database. */
    fun updateFavorite(contact: Contact, favorite: Boolean) {
        contact.setFavorite(favorite)
        FavoriteContactDao.set(contact.getIdentifire(), favorite)
    }

    @Synchronized
    private fun invalidate() {
        contacts = null
    }

    private fun canReadContacts() =
        ContextCompat.checkSelfPermission(MainApplication.mainContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun load(): List<Contact> {
        if (!canReadContacts()) return emptyList()
        val resolver = MainApplication.mainContext.contentResolver
        // Registered once per loaded context. The true flag also counts changes under the Contacts
        // URI.
        if (observer == null) {
            observer = object : ContentObserver(MainApplication.mainHandler) {
                override fun onChange(selfChange: Boolean) = invalidate()
            }.also { resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, it) }
        }
        // Insertion order follows the DISPLAY_NAME ASC query, so the returned list is in name
        // order.
        val byId = LinkedHashMap<String, Contact>()
        // getE164WithoutPlus takes either a dial code or an ISO region, so both the stored code
        // and the locale country work here.
        val region = ZangiEngineUtils.getZipCode() ?: Locale.getDefault().country
        val projection = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3
        )
        val selection = ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)"
        val mimeTypes = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        )
        try {
            // Column indexes follow the projection. For names, 4 and 5 are the given and family
            // name. For phones and e-mails, 3 is the number or address, 4 the type and 5 the
            // custom label.
            resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, mimeTypes, ContactsContract.Data.DISPLAY_NAME + " ASC")?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0) ?: continue
                    // The first row of an id creates the contact with its display name; later rows
                    // of that id add to the same contact.
                    val contact = byId.getOrPut(id) { Contact().apply { setIdentifire(id); setName(c.getString(2)) } }
                    when (c.getString(1)) {
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                            contact.setFirstName(c.getString(4))
                            contact.setLastName(c.getString(5))
                        }
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                            val raw = c.getString(3)
                            if (raw.isNullOrBlank()) continue
                            val number = ContactNumber()
                            number.number = raw
                            // When parsing fails, the digits alone are kept: "(012) 345-67"
                            // becomes "01234567".
                            number.fullNumber = ZangiEngineUtils.getE164WithoutPlus(raw, region, false) ?: raw.filter { it.isDigit() }
                            number.label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                MainApplication.mainContext.resources, c.getInt(4), c.getString(5)).toString()
                            contact.addContactNumber(number)
                            // The contact's first phone number, in row order, becomes its picture
                            // key suffix.
                            if (contact.getPpUriSuffix() == null) contact.setPpUriSuffix(number.fullNumber)
                        }
                        else -> {
                            val address = c.getString(3)
                            if (address.isNullOrBlank()) continue
                            val email = ContactNumber()
                            email.email = address.trim()
                            email.label = ContactsContract.CommonDataKinds.Email.getTypeLabel(
                                MainApplication.mainContext.resources, c.getInt(4), c.getString(5)).toString()
                            contact.addContactNumber(email)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The contacts read before the failure are kept and still returned.
            Log.e(TAG, "contacts not read: $e")
        }
        // ID numbers whose contact is no longer in the phone book are dropped.
        ContactNumberDao.getIdNumbers().forEach { (identifire, idNumber) -> byId[identifire]?.addContactNumber(idNumber) }
        val favorites = FavoriteContactDao.getAll()
        byId.values.forEach { it.setFavorite(it.getIdentifire() in favorites) }
        // Contacts with only a name row and no stored ID number are left out.
        return byId.values.filter { it.getContactNumbers().isNotEmpty() }
    }
}
