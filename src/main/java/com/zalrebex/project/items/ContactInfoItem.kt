package com.zalrebex.project.items

import android.graphics.Bitmap
import com.zalrebex.project.core.model.contact.ContactNumber

/** What the add/edit contact screen starts from: the names, numbers and picture of the contact. */
class ContactInfoItem(
    val firstName: String?,
    val lastName: String?,
    val numbers: List<String>?,
    val identifier: String?,
    val id: Long?,
    val contactNumbers: List<ContactNumber>?,
    val emails: List<String>?,
    val bitmap: Bitmap?,
    val isEdit: Boolean,
)
