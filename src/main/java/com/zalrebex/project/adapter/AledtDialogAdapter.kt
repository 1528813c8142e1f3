package com.zalrebex.project.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber

/** The rows of the dialog that asks which of a contact's numbers to use. */
class AledtDialogAdapter(private val context: Context, contact: Contact?, loadType: LOAD_TYPE) : BaseAdapter() {

    enum class LOAD_TYPE {
        /** The numbers a message can go to: those with an E.164 form. */
        ZANGI_CONTACTS
    }

    val zangiNumbers: List<ContactNumber> = when (loadType) {
        LOAD_TYPE.ZANGI_CONTACTS -> contact?.contactNumbers?.filter { !it.fullNumber.isNullOrEmpty() } ?: emptyList()
    }

    /** [zangiNumbers], as the group call's contact picker reads them. */
    val items: List<ContactNumber>
        get() = zangiNumbers

    override fun getCount() = zangiNumbers.size

    override fun getItem(position: Int) = zangiNumbers[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView as? TextView ?: TextView(context).apply {
            textSize = 16f
            setPadding(getDp(20), getDp(12), getDp(20), getDp(12))
        }
        val number = zangiNumbers[position]
        view.text = listOfNotNull(number.label, number.number ?: number.fullNumber).joinToString("  ")
        return view
    }
}
