/*
 * Wraps a no-argument callback that, when run, opens a conversation on the contacts screen with
 * the contact number it was given.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.model.contact.ContactNumber

private class OpenConversationLambda(
    private val contacts: ScreenTabContacts,
    private val zn: ContactNumber,
) : () -> Unit {
    override fun invoke() {
        contacts.openConversationWithContactNumber(zn)
    }
}
