package com.zalrebex.project.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.contacts.EnterIdNumberView
import com.zalrebex.project.screens.contacts.InfoNumberModel
import java.lang.ref.WeakReference

/**
 * The numbers and e-mails of a contact on its info screen. Every row has a more button (the number's call rates);
 * an ID-number row also has an edit button, which turns the row into an ID entry field: saving it changes the ID
 * number, saving it empty removes it.
 */
class InfoNumberAdapter(private val context: Context?) : RecyclerView.Adapter<InfoNumberAdapter.Holder>(), EnterIdNumberView.EnterInternalNumberViewDelegate {

    interface InfoNumberAdapterDelegate {
        fun onItemClicked(model: InfoNumberModel?, view: View?)
        fun onItemEditMode()
        fun onItemLongCkicked(model: InfoNumberModel?)
        fun onItemMoreClicked(model: InfoNumberModel?)
        fun onEditIdNumberClick(model: InfoNumberModel, completition: (Boolean) -> Unit)
    }

    class Holder(val row: LinearLayout, val numberView: TextView, val statusView: TextView, val editView: EnterIdNumberView, val editButton: TextView, val moreButton: TextView) : RecyclerView.ViewHolder(row)

    private var delegate: WeakReference<InfoNumberAdapterDelegate>? = null
    private val items = ArrayList<InfoNumberModel>()
    var isInEditMode = false
    /** The ID-number row being edited. */
    private var editedItem: InfoNumberModel? = null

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
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, getDp(8), 0, getDp(8))
        }
        val texts = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
        val number = TextView(parent.context).apply { textSize = 16f }
        val status = TextView(parent.context).apply { textSize = 13f }
        val editView = EnterIdNumberView(parent.context)
        texts.addView(number)
        texts.addView(status)
        texts.addView(editView)
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val buttons = listOf(R.string.edit, R.string.more).map { text ->
            TextView(parent.context).apply {
                setText(text)
                setPadding(getDp(12), getDp(8), getDp(12), getDp(8))
                row.addView(this)
            }
        }
        return Holder(row, number, status, editView, buttons[0], buttons[1])
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val editing = item === editedItem
        holder.numberView.text = if (!item.number.isNullOrEmpty()) item.number else item.email
        holder.statusView.text = item.status ?: ""
        holder.numberView.visibility = if (editing) View.GONE else View.VISIBLE
        holder.statusView.visibility = holder.numberView.visibility
        holder.editView.visibility = if (editing) View.VISIBLE else View.GONE
        holder.editButton.visibility = if (item.isIdNumber && !isInEditMode) View.VISIBLE else View.GONE
        if (editing) {
            holder.editView.numberEditText.setText(item.number)
            holder.editView.setOldFullNumber(item.fullNumber)
            holder.editView.delegate = WeakReference(this)
        }
        holder.row.setOnClickListener { delegate?.get()?.onItemClicked(item, it) }
        holder.row.setOnLongClickListener {
            delegate?.get()?.onItemLongCkicked(item)
            true
        }
        holder.editButton.setOnClickListener {
            isInEditMode = true
            editedItem = item
            notifyDataSetChanged()
            delegate?.get()?.onItemEditMode()
        }
        holder.moreButton.setOnClickListener { delegate?.get()?.onItemMoreClicked(item) }
    }

    /** The edited row's number was saved: the row leaves the edit mode, and goes when its number was removed. */
    override fun onIdNumberSaveClick(model: InfoNumberModel, completition: (Boolean) -> Unit) {
        delegate?.get()?.onEditIdNumberClick(model) { saved ->
            completition(saved)
            if (saved) {
                if (model.fullNumber.isNullOrEmpty()) items.remove(editedItem)
                isInEditMode = false
                editedItem = null
                notifyDataSetChanged()
            }
        }
    }

    override fun onInternalTextEditGotFocuse() {}

    override fun getItemCount() = items.size
}
