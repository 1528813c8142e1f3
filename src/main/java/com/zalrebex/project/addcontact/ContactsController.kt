package com.zalrebex.project.addcontact

import android.content.Context
import android.provider.ContactsContract

/** The phone book entries the app changes itself. */
object ContactsController {
    /** Deletes the phone contact [identifier]; whether a row went. */
    fun isContactDeleted(context: Context, identifier: String): Boolean = try {
        context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " = ?", arrayOf(identifier)) > 0
    } catch (e: Exception) {
        false
    }
}
