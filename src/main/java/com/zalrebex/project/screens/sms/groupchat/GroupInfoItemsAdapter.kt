package com.zalrebex.project.screens.sms.groupchat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of the group info screen: its kind, title, second line and what a tap does. */
class GroupInfoItem(val type: GroupInfoFragmentItemsInfoType, var title: String?, val description: String?, val action: (() -> Unit)?)

/** The rows of the group info screen above its settings: the members and the actions on the group. */
class GroupInfoItemsAdapter : RecyclerView.Adapter<GroupInfoItemsAdapter.Holder>() {
    var items: List<GroupInfoItem> = ArrayList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
        val description: TextView = view.findViewById(android.R.id.text2)
    }

    /** Shows [text] as the title of the row of [type]. */
    fun changeTitleViewText(type: GroupInfoFragmentItemsInfoType, text: String?) {
        val position = items.indexOfFirst { it.type == type }
        if (position < 0) return
        items[position].title = text
        notifyItemChanged(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.description.text = item.description
        holder.description.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener(item.action?.let { action -> View.OnClickListener { action() } })
        holder.itemView.isClickable = item.action != null
    }
}
