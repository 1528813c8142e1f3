package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber

/** A contact's numbers as the rows of a bottom sheet; [zangiNumbers] only those in the app unless [loadType] is ALL. */
class NumbersBottomSheetAdapter(
    private val context: Context?,
    contact: Contact?,
    loadType: LOAD_TYPE,
    private val showEmails: Boolean,
    private val showCheckBox: Boolean,
) : RecyclerView.Adapter<NumbersBottomSheetAdapter.Holder>() {

    enum class LOAD_TYPE { ALL, ZANGI }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    val zangiNumbers: List<ContactNumber> = contact?.contactNumbers.orEmpty().filter {
        (loadType == LOAD_TYPE.ALL || it.zangi == 1) && (!it.number.isNullOrEmpty() || (showEmails && !it.email.isNullOrEmpty()))
    }

    var onItemClick: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(parent.context).apply { textSize = 16f; setPadding(getDp(20), getDp(12), getDp(20), getDp(12)) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val number = zangiNumbers[position]
        holder.text.text = if (!number.number.isNullOrEmpty()) number.number else number.email
        holder.text.setOnClickListener { onItemClick?.invoke(holder.adapterPosition) }
    }

    override fun getItemCount() = zangiNumbers.size
}
