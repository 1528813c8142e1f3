package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.contact.ContactNumber
import java.io.Serializable

/**
 * A number or address the contact-info screen shows that is no saved contact: the number, the id of a phone
 * contact it may be tied to ("" when none) and the name to show.
 */
class ModelForContactInfoFragment(
    var displayNumber: String? = null,
    var identifier: String? = "",
    var displayName: String = ""
) : Serializable {
    /** The numbers the screen shows; null when only [displayNumber] is known. */
    var numbers: List<ContactNumber>? = null
    var email: String? = null
    var name: String? = null
    var fullName: String? = null

    /** The numbers that are app users'. */
    fun onlyInternalNumbersList(): List<ContactNumber> = numbers.orEmpty().filter { it.zangi == 1 }
}
