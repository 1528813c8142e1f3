package com.zalrebex.project.screens.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.project.screens.settings.transfer.TransferManager
import resources.ResourceStrings
import com.zalrebex.project.core.getDp

/**
 * The contact list of the forward screen; for a balance transfer ([ObjType.TRANSFER]) it lists each contact number, and
 * the tapped one goes on to the transfer confirmation of the hosting [TransferManager].
 */
class ForwardMessageAndBalanceTransferFragment : BaseScreen() {

    /** What the forward screen picks a contact for. */
    enum class ObjType {
        TRANSFER
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val entries = ContactList.getContacts().flatMap { contact ->
            contact.contactNumbers.filter { !it.number.isNullOrEmpty() }.map { contact to it }
        }
        if (entries.isEmpty()) {
            val empty = TextView(context)
            val padding = 16.getDp()
            empty.setPadding(padding, padding, padding, padding)
            empty.setText(ResourceStrings.credit_no_contacts)
            return empty
        }
        val list = ListView(context)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
            entries.map { (contact, number) -> contact.contactName + "\n" + (number.fullNumber ?: number.number) })
        list.setOnItemClickListener { _, _, position, _ -> pick(entries[position].first, entries[position].second) }
        return list
    }

    private fun pick(contact: Contact, number: ContactNumber) {
        val manager = activity as? TransferManager ?: return
        val amount = activity?.intent?.getStringExtra("balanceForTransfer")
        manager.show(BalanceTransferActivity.StackEnum.CONFIRM, amount, contact, number.fullNumber ?: number.number, number.label ?: "")
    }
}
