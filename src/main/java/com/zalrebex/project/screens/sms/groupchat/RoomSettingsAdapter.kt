/*
 * Shows the group settings rows in a RecyclerView and passes taps on enabled rows to the delegate.
 * The caller sets the list through setItemInfo, changes an item's fields in place (description,
 * isEnabled, isLoading), then calls notifyItemChanged with that same item so only its row is
 * rebound.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R

/** Told when a row of the group settings is tapped. */
interface RoomSettingsAdapterDelegate {
    fun onItemClick(item: RoomSettingsInfoItem)
}

/** The rows of the group settings: title, current setting, and a spinner while a request is pending. */
class RoomSettingsAdapter(private val delegate: RoomSettingsAdapterDelegate) : RecyclerView.Adapter<RoomSettingsAdapter.Holder>() {
    var items: List<RoomSettingsInfoItem> = ArrayList()
        private set

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.room_settings_item_title)
        val description: TextView = view.findViewById(R.id.room_settings_item_description)
        val progress: ProgressBar = view.findViewById(R.id.room_settings_item_progress)
    }

    /**
     * The list is replaced without notifying the RecyclerView, so the rows are only redrawn after
     * a separate notify call.
     */
    fun setItemInfo(items: ArrayList<RoomSettingsInfoItem>) {
        this.items = items
    }

    fun notifyItemChanged(item: RoomSettingsInfoItem) {
        // RoomSettingsInfoItem does not override equals, so indexOf finds the item by identity. A
        // new instance with the same fields gives -1, and nothing is redrawn.
        val position = items.indexOf(item)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.room_settings_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.text
        holder.description.text = item.description
        holder.description.visibility = if (item.description.isEmpty()) View.GONE else View.VISIBLE
        holder.progress.visibility = if (item.isLoading) View.VISIBLE else View.GONE
        holder.itemView.isEnabled = item.isEnabled
        holder.itemView.alpha = if (item.isEnabled) 1f else 0.5f
        // isEnabled is read again at tap time on the bound item, so an item disabled in place
        // ignores taps even before its row is rebound.
        holder.itemView.setOnClickListener { if (item.isEnabled) delegate.onItemClick(item) }
    }
}
