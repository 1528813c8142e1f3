package com.zalrebex.project.core.model.contact

/** A row of a contact list: the contact it shows. */
class ContactWrapper(val contactObj: Contact?)
