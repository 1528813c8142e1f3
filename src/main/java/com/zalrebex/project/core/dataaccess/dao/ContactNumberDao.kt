package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import com.zalrebex.project.core.dataaccess.cursor.ZCursor
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.contactutils.ContactList

/**
 * The numbers the app keeps itself (t_contact_number): people the user chats with, in the phone book or not, and the
 * ID numbers entered for phone contacts (with the contact's identifire).
 */
object ContactNumberDao {

    /** The contact entry with this number (with or without "+"); null when no contact has it. */
    fun getContactNumber(number: String?): ContactNumber? = ContactList.getContactNumber(number, null)

    /** The stored number [number] (without "+"), else the stored e-mail address [email]; null when neither is stored. */
    fun getContactNumber(number: String?, email: String?): ContactNumber? {
        val db = DatabaseHelper.readableDb ?: return null
        val (where, arg) = when {
            !number.isNullOrEmpty() -> "cn_full_number = ?" to number.removePrefix("+")
            !email.isNullOrEmpty() -> "cn_email = ?" to email
            else -> return null
        }
        val c = db.query("t_contact_number", arrayOf("cn_id", "cn_full_number", "cn_email", "cn_is_zangi"), where, arrayOf(arg), null, null, null)
        try {
            return if (c != null && c.moveToFirst()) fromCursor(c) else null
        } finally {
            c?.close()
        }
    }

    /** The stored number [number], stored first (with [email]) when it is new. */
    @Synchronized
    fun createContactNumberIfNeeded(number: String, email: String?): ContactNumber {
        getContactNumber(number, email)?.let { return it }
        val contactNumber = ContactNumber()
        contactNumber.number = number.removePrefix("+")
        contactNumber.fullNumber = contactNumber.number
        contactNumber.email = email
        addOrUpdate(contactNumber)
        return contactNumber
    }

    /** Stores [contactNumber]'s number, e-mail address and app-user state (an ID number with its contact); a new one gets its row id. */
    fun addOrUpdate(contactNumber: ContactNumber) {
        val db = DatabaseHelper.writableDb ?: return
        val values = ContentValues()
        values.put("cn_full_number", contactNumber.fullNumber)
        values.put("cn_email", contactNumber.email)
        values.put("cn_is_zangi", contactNumber.zangi)
        if (contactNumber.isIdNumber) values.put("cn_contact_identifire", contactNumber.firstContact?.identifire)
        val id = contactNumber.id
        if (id == null) {
            contactNumber.id = db.insert("t_contact_number", null, values).takeIf { it != -1L }
        } else {
            db.update("t_contact_number", values, "cn_id = ?", arrayOf(id.toString()))
        }
    }

    /** Removes the stored [contactNumber]. */
    fun delete(contactNumber: ContactNumber) {
        val id = contactNumber.id ?: return
        DatabaseHelper.writableDb?.delete("t_contact_number", "cn_id = ?", arrayOf(id.toString()))
    }

    /** The stored ID numbers, each with the identifire of its phone contact. */
    fun getIdNumbers(): List<Pair<String, ContactNumber>> {
        val db = DatabaseHelper.readableDb ?: return emptyList()
        val c = db.query("t_contact_number", arrayOf("cn_id", "cn_full_number", "cn_email", "cn_is_zangi", "cn_contact_identifire"), "cn_contact_identifire IS NOT NULL", null, null, null, "cn_id")
        try {
            val idNumbers = ArrayList<Pair<String, ContactNumber>>()
            while (c != null && c.moveToNext()) {
                val identifire = c.getString(c.getColumnIndex("cn_contact_identifire")) ?: continue
                idNumbers.add(identifire to fromCursor(c).apply { number = "+$fullNumber"; isIdNumber = true })
            }
            return idNumbers
        } finally {
            c?.close()
        }
    }

    /** Marks the stored [contactNumber] as not yet synced with the server's contacts. */
    fun setNotSynced(contactNumber: ContactNumber) {
        val id = contactNumber.id ?: return
        val values = ContentValues()
        values.put("cn_synced", 0)
        DatabaseHelper.writableDb?.update("t_contact_number", values, "cn_id = ?", arrayOf(id.toString()))
    }

    private fun fromCursor(c: ZCursor) = ContactNumber().apply {
        id = c.getLong(c.getColumnIndex("cn_id"))
        fullNumber = c.getString(c.getColumnIndex("cn_full_number"))
        number = fullNumber
        email = c.getString(c.getColumnIndex("cn_email"))
        zangi = c.getInt(c.getColumnIndex("cn_is_zangi"))
    }
}
