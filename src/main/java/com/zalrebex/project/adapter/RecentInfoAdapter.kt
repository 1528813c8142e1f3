package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.model.recent.ZangiRecent
import java.text.DateFormat
import java.util.Date

/** The calls with a contact, as rows of time and kind, on its info screen. */
class RecentInfoAdapter(private val context: Context) : RecyclerView.Adapter<RecentInfoAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val items = ArrayList<ZangiRecent>()

    fun update(list: ArrayList<ZangiRecent>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(context).apply { textSize = 14f })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val recent = items[position]
        holder.text.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(recent.date)) + "  " + recent.getStatus()?.name.orEmpty().lowercase()
    }

    override fun getItemCount() = items.size
}
