package com.zalrebex.project.core.model.sms.links

/** One number or e-mail of a contact sent in a contact message. */
class ContactMessageInfo() {
    var fullNumber: String? = null
    var number: String? = null
    var email: String? = null
    /** The label of the number, such as "mobile". */
    var type: String? = null
    /** Whether the number is an app user's. */
    var isZangi: Boolean = false

    constructor(fullNumber: String?, number: String?, email: String?, type: String?, isZangi: Boolean) : this() {
        this.fullNumber = fullNumber
        this.number = number
        this.email = email
        this.type = type
        this.isZangi = isZangi
    }
}
