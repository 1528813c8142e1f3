package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The More tab's rows: shows each [ScreenTabItemModel] as a [ScreenTabItem]; a tap goes to [delegate] with the row's title. */
class ScreenTabAdapter(private val context: Context, list: ArrayList<ScreenTabItemModel>) :
    RecyclerView.Adapter<ScreenTabAdapter.ViewHolder>() {

    var delegate: ScreenItemsOnClick? = null

    val items: List<ScreenTabItemModel>? = list

    /** Holds a row's view. */
    class ViewHolder(val item: ScreenTabItem) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(ScreenTabItem(context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = items!![position]
        holder.item.bind(model)
        holder.item.setOnClickListener { delegate?.itemOnClick(model.text, holder.item) }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    /** Sets the switch of the row at [position] to [isChecked] and shows it. */
    fun updateItem(position: Int, isChecked: Boolean) {
        val model = items?.getOrNull(position) ?: return
        model.isChecked = isChecked
        notifyItemChanged(position)
    }
}
