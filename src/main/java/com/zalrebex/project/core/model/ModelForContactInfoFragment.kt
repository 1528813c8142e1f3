package com.zalrebex.project.core.model

import java.io.Serializable

/**
 * A number or address the contact-info screen shows that is no saved contact: the number, the id of a phone
 * contact it may be tied to ("" when none) and the name to show.
 */
class ModelForContactInfoFragment(
    var displayNumber: String? = null,
    var identifier: String? = "",
    var displayName: String = ""
) : Serializable
