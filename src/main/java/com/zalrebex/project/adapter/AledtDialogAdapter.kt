package com.zalrebex.project.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber

/** The numbers of one contact, as rows of a choose-a-number dialog. */
class AledtDialogAdapter(private val activity: Activity, contact: Contact?, loadType: LOAD_TYPE) : BaseAdapter() {
    enum class LOAD_TYPE {
        /** The contact's phone numbers, which the app can call; e-mail addresses are left out. */
        ZANGI_CONTACTS
    }

    val items: List<ContactNumber> = contact?.getContactNumbers().orEmpty().filter { !it.number.isNullOrEmpty() || !it.fullNumber.isNullOrEmpty() }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = convertView as? TextView ?: TextView(activity).apply { setPadding(getDp(24), getDp(12), getDp(24), getDp(12)) }
        val number = items[position]
        row.text = listOfNotNull(number.label, number.number ?: number.fullNumber).joinToString("  ")
        return row
    }
}
