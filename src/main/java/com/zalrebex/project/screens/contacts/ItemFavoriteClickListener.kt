/*
 * Handles a dialog button that removes one contact from favorites. It clears the contact's
 * favorite flag, broadcasts success, refreshes the screen's invite layout and permission state,
 * then reloads only that contact's row on the contact executor with the screen's current filter.
 */
package com.zalrebex.project.screens.contacts

import android.content.DialogInterface
import android.content.Intent

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.utils.contactutils.ContactList

import java.util.ArrayList

class ItemFavoriteClickListener(
    private val item: Contact?,
    private val contacts: ScreenTabContacts
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // A null contact turns the click into a no-op, so nothing is broadcast or reloaded.
        val itemContact = item ?: return
        ContactList.updateFavorite(itemContact, false)

        val act = contacts.activity!!
        act.sendBroadcast(Intent("com.example.app.info_contact_delete_favorite_success"))

        contacts.inviteLayoutVisibilty()
        contacts.askContactPermission()

        // Dropping the cached row views stops a recycled holder from being shown with its old
        // favorite state before the reload finishes.
        contacts.recyclerView?.recycledViewPool?.clear()
        ScreenTabContacts.UpdateItemListAsync().executeOnExecutor(
            MainApplication.contactExecutor,
            contacts.mAdapter,
            ArrayList(listOf(itemContact.identifire)),
            contacts.selectedContactFilterType
        )
    }
}
