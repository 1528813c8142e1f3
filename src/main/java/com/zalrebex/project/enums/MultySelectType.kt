package com.zalrebex.project.enums

/** What the contact picker (MultiSelectListFragment) is opened for. */
enum class MultySelectType {
    /** Pick phone contacts and send them an invitation to the app by SMS. */
    INVITE_FRIENDS,

    /** Pick the phone contact a number is added to. */
    ADD_TO_EXISTING_CONTACTS
}
