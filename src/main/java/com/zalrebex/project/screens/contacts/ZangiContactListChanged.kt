/*
 * Tells the fragment its contact list changed, passing the current contact's identifier or null.
 */
package com.zalrebex.project.screens.contacts

internal class ZangiContactListChanged(
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        val contact = fragment.zangiContact
        fragment.contactListChanged(contact?.getIdentifire())
    }
}
