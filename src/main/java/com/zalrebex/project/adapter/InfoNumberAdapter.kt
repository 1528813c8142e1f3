package com.zalrebex.project.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.contacts.InfoNumberModel
import java.lang.ref.WeakReference

/** The numbers and e-mails of a contact on its info screen. */
class InfoNumberAdapter(private val context: Context?) : RecyclerView.Adapter<InfoNumberAdapter.Holder>() {

    interface InfoNumberAdapterDelegate {
        fun onItemClicked(model: InfoNumberModel?, view: View?)
        fun onItemEditMode()
        fun onItemLongCkicked(model: InfoNumberModel?)
        fun onItemMoreClicked(model: InfoNumberModel?)
        fun onEditIdNumberClick(model: InfoNumberModel, completition: (Boolean) -> Unit)
    }

    class Holder(val row: LinearLayout, val numberView: TextView, val statusView: TextView) : RecyclerView.ViewHolder(row)

    private var delegate: WeakReference<InfoNumberAdapterDelegate>? = null
    private val items = ArrayList<InfoNumberModel>()
    var isInEditMode = false

    fun setDelegate(delegate: WeakReference<InfoNumberAdapterDelegate>) {
        this.delegate = delegate
    }

    fun setItems(list: List<InfoNumberModel>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setItem(item: InfoNumberModel) = setItems(listOf(item))

    fun getItems(): List<InfoNumberModel> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, getDp(8), 0, getDp(8))
        }
        val number = TextView(parent.context).apply { textSize = 16f }
        val status = TextView(parent.context).apply { textSize = 13f }
        row.addView(number)
        row.addView(status)
        return Holder(row, number, status)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.numberView.text = if (!item.number.isNullOrEmpty()) item.number else item.email
        holder.statusView.text = item.status ?: ""
        holder.row.setOnClickListener { delegate?.get()?.onItemClicked(item, it) }
        holder.row.setOnLongClickListener {
            delegate?.get()?.onItemLongCkicked(item)
            true
        }
    }

    override fun getItemCount() = items.size
}
