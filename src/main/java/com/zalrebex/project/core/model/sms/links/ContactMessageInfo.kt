package com.zalrebex.project.core.model.sms.links

/** One number or e-mail of a contact sent in a contact message. */
class ContactMessageInfo {
    var fullNumber: String? = null
    var email: String? = null
}
