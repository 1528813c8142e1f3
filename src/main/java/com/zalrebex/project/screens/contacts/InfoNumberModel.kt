package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.model.contact.ContactNumber

/** One row of the number list of the contact info screen. */
class InfoNumberModel {
    var number: String? = null
    var fullNumber: String? = null
    /** The stored number an edited ID number replaces. */
    var oldFullNumber: String? = null
    var email: String? = null
    var isInternal = false
    var isIdNumber = false
    var idNumber: Boolean
        @JvmName("idNumberValue") get() = isIdNumber
        @JvmName("idNumberChange") set(value) {
            isIdNumber = value
        }
    var status: String? = null
    var contactNumber: ContactNumber? = null
    var isHighlighted = false

    /** Fills the row from [number]; an ID number (the number is one, or [isIdNumber] says so) the user may edit. */
    fun configure(number: ContactNumber, isIdNumber: Boolean) {
        this.number = number.number
        fullNumber = number.fullNumber
        oldFullNumber = number.fullNumber
        email = number.email
        isInternal = number.zangi == 1
        this.isIdNumber = isIdNumber || number.isIdNumber
        status = number.onlineStatus ?: number.label
        contactNumber = number
    }
}
