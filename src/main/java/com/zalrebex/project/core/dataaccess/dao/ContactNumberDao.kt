package com.zalrebex.project.core.dataaccess.dao

import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.contactutils.ContactList

/** The contacts' numbers the app knows. */
object ContactNumberDao {
    /** The contact entry with this number (with or without "+"); null when no contact has it. */
    fun getContactNumber(number: String?): ContactNumber? = ContactList.getContactNumber(number, null)
}
